package com.bradetec.storage.impl;

import java.io.IOException;

final class DataPage
	extends Page
{
	/**
	 * A quarter of the page. Any page with less free space than this counts as full.
	 */
	private static final short FULL_THRESHHOLD_FREE_SPACE =
		(short)(PAGE_LENGTH * .25);

    /**
     * Free-space percentages are measured against three quarters of the page. With a 4096-byte
     * page, that is a threshold of 1024 and a maximum of 3072.
     */
    private static final short MAX_FREE_SPACE = (short)
        (PAGE_LENGTH -  FULL_THRESHHOLD_FREE_SPACE);    

	/**
	 * For description on these variables, see: getChain<param>
	 */
	private static final short NEXT_CHAIN_PAGE_OFFSET = 2;
    /**
     * Header layout: next page at bytes 2 to 9, previous page at 10 to 17, chain number at 18, 8
     * reserved bytes at 19 to 26. Objects start at 27.
     */
    private static final short PREV_CHAIN_PAGE_OFFSET = 
		(short)( NEXT_CHAIN_PAGE_OFFSET + 8 );
    private static final short CHAIN_NUMBER_OFFSET = 
		(short)( PREV_CHAIN_PAGE_OFFSET + 8 );
    private static final short RESERVED_BYTES_OFFSET = 
		(short)( CHAIN_NUMBER_OFFSET + 1 );
    private static final short OBJECTS_BUFFER_OFFSET = 
		(short)( RESERVED_BYTES_OFFSET + 8 );
	
    /**
     * Objects fill the rest of the page after the 27-byte header.
     */
    private static final short OBJECTS_BUFFER_CAPACITY = 
		(short)( PAGE_LENGTH - OBJECTS_BUFFER_OFFSET );

    private ObjectsBuffer m_objectsBuffer;
	
	DataPage()
	{
		initValues();
	}
	
	/**
	 * DataPagePool.put also calls this to reset a pooled page. The objects buffer is dropped, so
	 * createBuffer must run again before use.
	 */
	void initValues()
	{
		super.initValues();
		
		setChainNext( 0 );
		setChainPrev( 0 );
		setChainNum( NO_CHAIN );
		m_objectsBuffer = null;
	}
	
	/**
	 * init the object buffers.
	 * Must be done after the page has been initialized, otherwise the 
	 * object buffer wont use right values.
	 * @param newPage Will be true if the page is being allocated.
	 * @param logger The logger to write notes to.
	 */
	void createBuffer( boolean newPage, Logger logger ) {
		// The objects buffer shares m_buffer and takes the page number and blob flag now, so
		// setPageNum and the page type must be set first.
		m_objectsBuffer = new ObjectsBuffer( m_buffer,
			m_pageNum,
			OBJECTS_BUFFER_OFFSET,
			OBJECTS_BUFFER_CAPACITY,
			logger,
			getPageType() == BLOBS_PAGE,
			newPage );
	}
	
    /**
     * The chain is a linked lists of pages
     * the 'next' and 'prev' determine the previous page in the chain and the 
     * next page in the chain, defined by the chain's number. 
     * The 'chain number' of the page tells how the page is related to other
     * pages around it in the chain.
     */
	void setChainNum( byte num ) {
		m_buffer[CHAIN_NUMBER_OFFSET] = num;
	}

	byte getChainNum() {
		return m_buffer[CHAIN_NUMBER_OFFSET];
	}

	void setChainNext( long nextPageNum ) {
		BitUtil.putLong( m_buffer, NEXT_CHAIN_PAGE_OFFSET, nextPageNum );
	}

	long getChainNext() {
		return BitUtil.getLong( m_buffer, NEXT_CHAIN_PAGE_OFFSET );
	}

	void setChainPrev( long prevPageNum ) {
		BitUtil.putLong( m_buffer, PREV_CHAIN_PAGE_OFFSET, prevPageNum );
	}

	long getChainPrev() {
		return BitUtil.getLong( m_buffer, PREV_CHAIN_PAGE_OFFSET );
	}
	
	ObjectsBuffer getObjectsBuffer() {
		return m_objectsBuffer;
	}
	
	boolean isFree() {
		return ( ! m_objectsBuffer.hasUsedSlots() );
	}

	/**
	 * Determine if the page is full.
	 * A page is consodered 'full' when:<br>
	 * 1) no more free slots.<br>
	 * 2) very low free space. The threshold value is defined in
	 *    FULL_THRESHHOLD_FREE_SPACE.<br>
	 * 3) Need to know if page is full based on percentage of 
	 *    free space on page.<br>
	 * @param checkFreeSpacePercent Specifies if the page should
	 *  chcked for creing full defined by <minFreePercent>.
	 * @param minFreePercent gives the percent (0 to 100) of the space free
	 *  in page, when used, the page will be considered full if
	 *  #freePrecent is below <minFreePercent> of the page's capacity.
	 *  
	 */                   
	boolean isFull( boolean checkFreeSpacePercent, int minFreePercent ) {
	    // The slot and absolute free-space limits apply even when percentage checking is off.
	    if( ! m_objectsBuffer.hasFreeSlots()  
			|| m_objectsBuffer.getFreeSpace() < FULL_THRESHHOLD_FREE_SPACE ) {
	        return true;
	    }
	    if( ! checkFreeSpacePercent || minFreePercent == 0 ) {
	        // the page is NOT considered full based on free percentage 
	        return false;
	    }
	    // With MAX_FREE_SPACE 3072 and 1536 free, freePercent is 0.5, so a minFreePercent of 60
	    // makes the page full.
	    float freePercent = (float)m_objectsBuffer.getFreeSpace() / MAX_FREE_SPACE;
	    if( isFree() || freePercent * 100 >= minFreePercent ) {
	        // never consiered full if free
	        return false;
	    }
	    return true;
	}
	
	boolean needsReorg() {
		return m_objectsBuffer.getNeedsReorg();
	}
	
	boolean canReorg( long pageNum ) {
	    return m_objectsBuffer.canReorg( pageNum );
	}
	
	void doReorg() throws IOException {
		m_objectsBuffer.doReorg();
	}

	/**
	 * set the page type to one appropriate for this storage call.
	 * This is needed so we can be put it in the right cache.
	 * Type 1 marks a page holding blob objects.
	 * @param pageType
	 */
	void setPageType( byte pageType )
	{
		super.setPageType( pageType );
		// Before createBuffer there is no objects buffer; createBuffer reads the type itself.
		if( m_objectsBuffer != null ) {
			m_objectsBuffer.setBlobObjectsFlag( pageType == BLOBS_PAGE );
		}
	}
	
}
