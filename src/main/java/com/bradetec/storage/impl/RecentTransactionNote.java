/*
 * Log note holding a page number and the transaction number the page had before, so undo can put
 * that number back into the page's objects buffer.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

final class RecentTransactionNote implements IPageNote {
	final static byte NOTE_TYPE = 9;
	long m_pageNumber;
	long m_oldTransactionNum;
	byte[] m_scratchBuffer;

	RecentTransactionNote() {
		m_scratchBuffer = new byte[8];
	}

	public long getPageNum() {
		return m_pageNumber;
	}

	public int writeNote(INoteWriter writer) throws IOException {
		int offset = 0;
		writer.write(NOTE_TYPE);
		
		// The one scratch buffer is filled and written twice, each long written out before the
		// next putLong reuses it; the record is 17 bytes.
		BitUtil.putLong(m_scratchBuffer, offset, m_pageNumber);
		writer.write(m_scratchBuffer, 0, 8);
		
		BitUtil.putLong(m_scratchBuffer, offset, m_oldTransactionNum);
		writer.write(m_scratchBuffer, 0, 8);
		return 1 + 8 + 8;
	}
	
	public void initNote(byte[] note, int offset) {
		int start = offset;
		m_pageNumber = BitUtil.getLong(note, start);
		start += 8;
		m_oldTransactionNum = BitUtil.getLong(note, start);
	}

	void initNote(long pageNumber, long oldTransactionNum) {
		m_pageNumber = pageNumber;
		m_oldTransactionNum = oldTransactionNum;
	}
}
