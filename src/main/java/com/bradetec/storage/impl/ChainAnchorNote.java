package com.bradetec.storage.impl;

import java.io.IOException;

/**
 * The note written when the anchor for the first or last page of the chain
 * is changed.
 */
final class ChainAnchorNote implements INote {
	static final byte NOTE_TYPE = 1;
	
	/**
	 * Buffer used by some of the note methods.
	 * It should only be used when executing that method.
	 */
	byte[] m_scratchBuffer = new byte[8];
	
	/**
	 * Always page 0, the master page number in CachedPagesFile.
	 */
	public long getPageNum() {
		return 0;
	}
	
	byte m_anchorNumber;
    boolean m_first;
    long m_prevPageNumber;
        
    /**
     * Writes 11 bytes: the type byte, the anchor number, the first flag and an 8-byte page number.
     */
    public int writeNote( INoteWriter writer ) throws IOException {
        writer.write( NOTE_TYPE );

        writer.write( m_anchorNumber );
        writer.write( (byte)( m_first ? 1 : 0 ) );
        BitUtil.putLong( m_scratchBuffer, 0, m_prevPageNumber );
        writer.write( m_scratchBuffer, 0, 8 );
        
        return 11;
    }
    
    /**
     * offset points past the type byte, at the anchor number.
     */
    public void initNote( byte[] buffer, int offset ) {
        int index = offset;
        m_anchorNumber = buffer[index++];
        // Only 1 reads as true, matching what writeNote writes.
        m_first = ( buffer[index++] == 1 );
        m_prevPageNumber = BitUtil.getLong( buffer, index );
    }

    void initNote( byte anchorNumber, boolean first, long prevPageNumber ) {
        m_anchorNumber = anchorNumber;
        m_first = first;
        m_prevPageNumber = prevPageNumber;
    }

}
