package com.bradetec.storage.impl;

import java.io.IOException;

/**
 * The note written when an object is being deleted.  
 */
final class DeleteBlobNote implements IObjectsBufferNote {
	static final byte NOTE_TYPE = 3;

	/**
	 * Buffer used by some of the note methods.
	 * It should only be used when executing that method.
	 */
	byte[] m_scratchBuffer = new byte[8];

	long m_dbkey;	

	public long getPageNum() {
		return Dbkey.getPageNumber( m_dbkey );
	}

	/**
	 * The slot comes from bits 48 to 55 of the dbkey.
	 */
	public byte getSlotNum() {
		return Dbkey.getSlot( m_dbkey );
	}

	/**
	 * Writes 9 bytes: the type byte and the 8-byte big-endian dbkey.
	 */
	public int writeNote( INoteWriter writer ) throws IOException {
        writer.write( NOTE_TYPE );

        BitUtil.putLong( m_scratchBuffer, 0, m_dbkey );
        writer.write( m_scratchBuffer, 0, 8 );
        
        return 9;
    }
    
    /**
     * offset points past the type byte, at the dbkey.
     */
    public void initNote( byte[] buffer, int offset ) {
        m_dbkey = BitUtil.getLong( buffer, offset );
    }

    void initNote( long dbkey ) {
        m_dbkey = dbkey;
    }
}
