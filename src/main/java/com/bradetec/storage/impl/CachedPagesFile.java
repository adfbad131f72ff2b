package com.bradetec.storage.impl;

import com.bradetec.storage.StorageFileDoesNotExistException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Wrapper to the page file that manages all the caching of the pages.
 * Each type of page has its own cache.
 * The caches (even the last use) determines on how pages are written to dsk.
 * If the number of dirty pages exceed a threshold, then all dirty pages
 * are written to disk.
 */
final class CachedPagesFile {

    /**
     * Values stored in m_cacheMapper. A number of 0 or more indexes m_typedCaches, and
     * DIRTY_LIST_CACHE means the page is in m_dirtyPages. NO_CACHE is only passed as the source
     * for pages not yet tracked.
     */
    private static final int NO_CACHE = -2;
    private static final int DIRTY_LIST_CACHE = -1;
    private static final Integer DIRTY_LIST_CACHE_NUM = new Integer(DIRTY_LIST_CACHE);
    
    private RandomAccessFile m_file;
    private Cache[] m_typedCaches;
    private HashMap m_cacheMapper;
    private HashMap m_dirtyPages;
    private MasterPage m_masterPage;
    private boolean m_masterPageIsDirty;
    private Logger m_logger;
    private long m_allocatedPagesCount;
    private boolean m_doSync;
    private DataPagePool m_pagePool;

    private int m_writeDirtyThreshold;

    private PageAllocationNote m_pageAllocateNote;

    private long m_dataPagesWrite_statistics;

    private long m_dataPagesRead_statistics;

    private long m_masterPageWrite_statistics;

    private long m_masterPageRead_statistics;

    private long m_dataFileSync_statistics;
    
    /**
     * With newFile true the file must be absent, otherwise it must exist. cachesSizes needs one
     * entry per page type, because caches are indexed by type.
     */
    void open( String fullFileName, Logger logger, int[] cachesSizes, boolean newFile, boolean doSync,
            int writeDirtyThreshold)
        throws IOException
    {

        m_logger = logger;
        m_doSync = doSync;
        m_masterPageIsDirty = false;

        m_dirtyPages = new HashMap();
        m_cacheMapper = new HashMap();
        m_pagePool = new DataPagePool();
        m_writeDirtyThreshold = writeDirtyThreshold;
        
        m_pageAllocateNote = new PageAllocationNote();
        
        m_dataPagesWrite_statistics = 0;
        m_dataPagesRead_statistics = 0;
        m_masterPageWrite_statistics = 0;
        m_masterPageRead_statistics = 0;
        m_dataFileSync_statistics = 0;

        File file = new File( fullFileName );
        boolean fileNotExists = ! file.exists();
        
        if( fileNotExists && ! newFile ) {
            throw new StorageFileDoesNotExistException( fullFileName +
                " does not exist." );
        }

        if( ! fileNotExists && newFile ) {
            throw new IOException( fullFileName +
                " already exists." );
        }

        m_file = new RandomAccessFile( file, "rw" );
        // The page count comes from the file length. A file of 3 * PAGE_LENGTH bytes holds pages 0
        // to 2. A trailing partial page is dropped by the integer division.
        m_allocatedPagesCount = m_file.length() / Page.PAGE_LENGTH;

        // create caches
        m_typedCaches = new Cache[cachesSizes.length];
        for( int i = 0; i < cachesSizes.length; i++ ) {
            m_typedCaches[i] = new Cache( m_pagePool, cachesSizes[i], i );
        }
    }
    
	void getMetrics(Properties properties, String prefix )
    {
        properties.setProperty( prefix + ".dataPagesWrite_statistics",
                new Long( m_dataPagesWrite_statistics ).toString() );
        properties.setProperty( prefix + ".dataPagesRead_statistics",
                new Long( m_dataPagesRead_statistics ).toString() );
        properties.setProperty( prefix + ".masterPageWrite_statistics",
                new Long( m_masterPageWrite_statistics ).toString() );
        properties.setProperty( prefix + ".masterPageRead_statistics",
                new Long( m_masterPageRead_statistics ).toString() );
        properties.setProperty( prefix + ".dataFileSync_statistics",
                new Long( m_dataFileSync_statistics ).toString() );
        
    }
    
    /**
     * Get a page.
     * @param forUpdate Does the page will be updated, if so, it will 
     * put the page in the dirty page list.
     * @paran pageNumber The page number to get.
     * @return The page
     */
    synchronized Page get( boolean forUpdate, long nPageNumber )
        throws IOException
    {
        // Page 0 is the master page and is kept outside the caches. It may still be null when the
        // file is empty.
        Long pageKey = new Long( nPageNumber );
        if( nPageNumber == MasterPage.MASTER_PAGE_NUM ) {
            // special case for the master page
            if( m_masterPage == null ) {
                m_masterPage = readMasterPage();
            }
            if( forUpdate ) {
                // if we need it to be updated, mark page as dirty
                m_masterPageIsDirty = true;
            }
            return m_masterPage;
        }

        // m_cacheMapper records where an in-memory page lives. With no entry, the page is read
        // from disk.
        Object obj = m_cacheMapper.get( pageKey );
        if( obj == null ) {
            // Returns null for a page beyond the end of the file.
            return readDataPage( nPageNumber, forUpdate );
        }
        
        if( ((Integer)obj).intValue() == DIRTY_LIST_CACHE ) {
        	// already in dirty list.
            return (Page) m_dirtyPages.get( pageKey );
        }

        // page exists, so get it from where it is currently.
        int cacheNum = ( (Integer) obj ).intValue();
        Page page = (Page) m_typedCaches[cacheNum].get( pageKey );
        if( page == null ) {
            throw new Error( "The page was not found in the cache." );
        }
        if( forUpdate ) {
            // if we need it to be updated, the move it to dirty list
            // leave it alone if its only going to be read
            moveToDirtyList( cacheNum, page );
        }
        return page;
    }
        
    private MasterPage readMasterPage() throws IOException
    {
        // Returns null rather than a new page, so an empty file gets its master page only through
        // allocateMasterPage.
        if( m_allocatedPagesCount == 0 ) {
            // the file is empty.
            return null;
        }
        MasterPage page = new MasterPage();
        m_file.seek( 0 );
        m_file.read( page.getBuffer() );
        m_masterPageRead_statistics++;
        page.validateNotCorrupt();
       	return page;
    }
    
    private DataPage readDataPage(
        long pageNum, boolean forUpdate ) throws IOException
    {
        // Page 0 never reaches here because get handles it as the master page.
        if( pageNum >= m_allocatedPagesCount ) {
            // page is outside the file.
            return null;
        }
        // get the page, initilize it from the disk and
        // put it in caches.
        DataPage page = m_pagePool.get();
        page.setPageNum( pageNum );
        m_file.seek( pageNum * Page.PAGE_LENGTH );
        m_file.read( page.getBuffer() );
        m_dataPagesRead_statistics++;
        page.validateNotCorrupt();
        // The objects buffer is built over the bytes just read, so this must come after the read
        // and the check.
        page.createBuffer( false, m_logger );
        if( forUpdate ) {
            moveToDirtyList( NO_CACHE, page );
        }
        else {
            moveToCache( NO_CACHE, page );
        }

        return page;
    }

    void writePagesIfNeeded( boolean sync )  throws IOException
    {        
        // Writes only once the dirty count reaches the threshold. A threshold of 0 or less makes
        // every call write.
        if( ! ( m_dirtyPages.size() >= m_writeDirtyThreshold ) ) {
            return;
        }
        writePages( sync );
    }

    private void moveToDirtyList( int fromCacheNum, Page page )
        throws IOException
    {
        // The page is added to the dirty list before its cache drops it. Plain cache removal
        // leaves it out of the pool, so the object stays valid.
        Long pageKey = page.getPageKey();
        m_dirtyPages.put( pageKey, page );
        if( fromCacheNum != NO_CACHE ) {
            m_typedCaches[fromCacheNum].remove( pageKey );
        }
        m_cacheMapper.put( pageKey, DIRTY_LIST_CACHE_NUM );
    }

    private void moveToCache( int fromCacheNum, Page page )
    {
    	// The target cache is chosen by page type, so the type must be a valid index into
    	// m_typedCaches.
    	Long key = page.getPageKey();
		byte pageType = page.getPageType();
    	if( fromCacheNum == DIRTY_LIST_CACHE ) {
    		m_dirtyPages.remove( key );
    	}
    	else if( fromCacheNum != NO_CACHE ){
    		// it is coming from a page cache
    		m_typedCaches[fromCacheNum].remove( key );
    	}
        // When a page is evicted, its mapper entry is cleared so a later get reads it from disk
        // again.
        Long removedCacheKey = m_typedCaches[pageType].put( key, page );
        if( removedCacheKey != null ) {
            m_cacheMapper.remove( removedCacheKey );
        }
        m_cacheMapper.put( key, new Integer( pageType ) );
    }
    
    /**
     * Truncates the file to count pages and drops in-memory copies of pages count through
     * lastPageNum inclusive.
     */
    void deallocate( long count, long lastPageNum )
        throws IOException
    {
        m_file.setLength( count * Page.PAGE_LENGTH );
        m_allocatedPagesCount = count;        
        removePageFromMemory( count, lastPageNum );
    }

    private void removePageFromMemory( long pageOffset, long endPageOffset )
    {
        // The range is inclusive: 5 and 7 drop pages 5, 6 and 7. Dirty copies are discarded
        // without being written.
        for( long i = pageOffset; i <= endPageOffset; i++ ) {
            Long key = new Long( i );
            Object removedCacheObject = m_cacheMapper.get( key );
            m_cacheMapper.remove( key );
            if( removedCacheObject == null ) {
                // page was not in memory.
                continue;
            }
            if( ((Integer)removedCacheObject).intValue() == 
                DIRTY_LIST_CACHE ) {
                m_dirtyPages.remove( key );
            }
            else {
                m_typedCaches[((Integer)removedCacheObject).intValue()].
                    remove( key );
            }
        }
    }
    
    /**
     * Allocate a new page.
     * @return the newly allocated page.
     * @throws IOException
     */
    DataPage allocate() throws IOException
    {
    	// log the allocation.
        m_pageAllocateNote.initNote( m_allocatedPagesCount );
        // The note carries the number the new page is about to get, so it is logged before the
        // count is incremented.
        m_logger.writeNote( m_pageAllocateNote );
        // get page from pool 
    	DataPage page = m_pagePool.get();
    	// initialize
        page.setPageNum( m_allocatedPagesCount++ );
        // New pages start as type 3 and go straight to the dirty list, so they are written before
        // they are ever cached.
        page.setPageType( Page.FREE_PAGE );
        page.createBuffer( true, m_logger );
        // move to dirty list
        moveToDirtyList( NO_CACHE, page );

        return page;
    }
    
    long getAllocatedCount()
    {
	    return m_allocatedPagesCount;
    }
    
    MasterPage allocateMasterPage()
    {
        // Valid only on an empty file, because the master page must be page 0.
        if( m_allocatedPagesCount > 0 ) {
	        throw new Error();
        }
        m_masterPage = new MasterPage();
        m_masterPage.init();
        m_masterPageIsDirty = true;
	        
        m_allocatedPagesCount++;
        return m_masterPage;
    }
    
    void writePages( boolean sync ) throws IOException
    {
        // Even with no dirty pages, the logger is still given the chance to sync its buffers.
        int dirtyNum = m_dirtyPages.size();
        if( dirtyNum == 0 ) {
			// need to sync the logger.
			m_logger.syncBuffersIfNeeded();
       		return;
        }
        // The logger is forced before any page write, so notes reach disk ahead of the pages they
        // describe.
        if( sync ) {
            // ask logger to sync all notes written to it
            m_logger.forceToDisk( true );
        }

        // The cast assumes every dirty page implements Comparable.
        Comparable[] dirtyPages = new Comparable[dirtyNum];
        Iterator itr = m_dirtyPages.values().iterator();
        int i = 0;
        while( itr.hasNext() ) {
            dirtyPages[i++] = (Comparable)itr.next();
        }
        // sort from low page number to high
        Arrays.sort( dirtyPages );
        // Each write moves its page out of m_dirtyPages. Looping over the copied array, not the
        // map, keeps the map from changing under an iterator.
        for( i = 0; i < dirtyNum; i++ )  {
            writeDataPage( (Page)dirtyPages[i] );
        }

        // the page should be in one of the caches now,
        // so its buffer can be reused.
        return;
    }
    
    private synchronized void writeDataPage( Page page )
        throws IOException
    {
        // The file offset is the page number times the page length; page 2 starts at 2 *
        // PAGE_LENGTH.
        m_file.seek( Page.PAGE_LENGTH * page.getPageNum() );
        m_file.write( page.getBuffer() );
        m_dataPagesWrite_statistics++;
        moveToCache( DIRTY_LIST_CACHE, page );
    }
    
    synchronized void writeMaster() throws IOException
    {
        // A clean master page is not written again.
        if( ! m_masterPageIsDirty ) {
            return;
        }
        
        m_file.seek( 0 );
        m_file.write( m_masterPage.getBuffer() );
        m_masterPageWrite_statistics++;
        m_masterPageIsDirty = false;
    }
    
    synchronized void syncBuffers() throws IOException
    {
        // sync to disk if configured to
        if( m_doSync ) {				
            // With doSync false, nothing is forced to the device here and the counter stays
            // unchanged.
            m_file.getFD().sync();
            m_dataFileSync_statistics++;
        }        
    }

    long getFileSize() throws IOException
    {
        return m_file.length();
    }
    
    void close() throws IOException
    {
        m_file.close();
    }
}
