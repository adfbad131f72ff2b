/*
 * Keeps a fixed number of entries, evicting the least recently used one on put when full. Each key
 * maps to an Item that is also linked in a doubly linked chain running from m_leastUsed to
 * m_mostUsed. A get hit moves its item to the most-used end. Put returns the evicted key so the
 * caller can drop its own mapping for it. Only evicted DataPage data is handed back to the page
 * pool; explicit removal leaves the data with the caller.
 */
package com.bradetec.storage.impl;

import java.util.HashMap;

/**
 * A Map cache of a fixed size. The cache will remove the least recently used
 * item, when full, to make room for another item.
 */
final class Cache extends HashMap
{
    private Item m_leastUsed;
    private Item m_mostUsed;
    private int m_maxSize;
    private int m_usedSize;
    private int m_cacheNum;

    /**
     * reference to pool of cached item, so put back items that are removed.
     */
    private DataPagePool m_pagePool;
    
    Cache( DataPagePool pagePool, int maxSize, int cacheNum )
    {
        m_pagePool = pagePool;
        m_leastUsed = null;
        m_mostUsed = null;
        m_maxSize = maxSize;
        m_usedSize = 0;
        m_cacheNum = cacheNum;
    }
    
    public void clear()
    {
        super.clear();
        m_leastUsed = null;
        m_mostUsed = null;
        m_usedSize = 0;
    }
    
    Long put( Long key, Object data )
    {
        Long removedKey = null;
        if( this.containsKey(key) ) {
            throw new Error( "page " + key + " already in cache");
        }
        // Evict before adding so the count never exceeds m_maxSize.
        if( m_maxSize == m_usedSize ) {
            removedKey = m_leastUsed.key;
            // Passing true recycles an evicted DataPage into the pool, so the caller must not keep
            // using it.
            remove( m_leastUsed.key, true );
        }
        Item item = new Item( key, data );
        super.put( key, item );
        m_usedSize++;
        putAtEnd( item );
        return removedKey;
    }
    
    Object get( Long key )
    {
        Item item = (Item) super.get( key );
        if( item == null ) {
            return null;
        }
        // An item already at the most-used end needs no relinking.
        if( item != m_mostUsed ) {
            removeFromChain( item );
            putAtEnd( item );
        }
        return item.data;
    }
    
    void remove( Long key )
    {
        remove( key, false );
    }
    
    private void remove( Long key, boolean reuseData )
    {
        Item item = (Item) super.remove(key);
        if( item == null ) {
            return;
        }
        if( reuseData ) {
        	if( item.data instanceof DataPage )
            m_pagePool.put( (DataPage)item.data );
        }
        removeFromChain( item );
        m_usedSize--;
    }
    
    private void removeFromChain( Item item )
    {
        Item prev = item.prevItem;
        Item next = item.nextItem;
        if( prev != null ) {
            prev.nextItem = next;
        }
        if( next != null ) {
            next.prevItem = prev;
        }
        // When the item sits at either end of the chain, that end moves to its neighbour; a lone
        // item leaves both ends null.
        if( m_leastUsed == item ) {
            m_leastUsed = next;
        }
        if( m_mostUsed == item ) {
            m_mostUsed = prev;
        }
        item.prevItem = null;
        item.nextItem = null;
    }

    /**
     * Nothing is evicted here, so the limit never drops below the current count; for example, with
     * 10 used and 5 requested, the limit becomes 10.
     */
    void adjustSize( int newMaxSize )
    {
        if( newMaxSize < m_usedSize ) {
            m_maxSize = m_usedSize;
        }
        else {
            m_maxSize = newMaxSize;
        }
    }

    /**
     * The item's links must already be null, as they are for new or unchained items.
     */
    private void putAtEnd( Item item )
    {
        if( m_leastUsed == null ) {
            m_mostUsed = item;
            m_leastUsed = item;
            return;
        }
        m_mostUsed.nextItem = item;
        item.prevItem = m_mostUsed;
        m_mostUsed = item;
        return;
    }

    private class Item
    {
        private Long key;
        private Object data;
        private Item nextItem;
        private Item prevItem;
        
        Item( Long key, Object data )
        {
            this.key = key;
            this.data = data;
            prevItem = null;
            nextItem = null;
        }
    }

}
