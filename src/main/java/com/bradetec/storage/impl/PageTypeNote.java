/*
 * Log note holding a page number and the type to restore; the page manager fills it before
 * changing a page's type, and undo sets that type back.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

final class PageTypeNote implements IPageNote {
	final static byte NOTE_TYPE = 8;
	long m_pageNum;
	byte m_pageType;
	byte[] m_scratchBuffer;

	PageTypeNote() {
		m_scratchBuffer = new byte[8];
	}

	public long getPageNum() {
		return m_pageNum;
	}

	public int writeNote(INoteWriter writer) throws IOException {
		writer.write(NOTE_TYPE);
		BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
		writer.write(m_scratchBuffer, 0, 8);
		writer.write(m_pageType);
		return 1 + 8 + 1;
	}

	/**
	 * Offset points at the page number, just past the note type byte.
	 */
	public void initNote(byte[] note, int offset) {
		int start = offset;
		m_pageNum = BitUtil.getLong(note, start);
		start += 8;
		m_pageType = note[start];
	}

	void initNote(long pageNum, byte pageType) {
		m_pageNum = pageNum;
		m_pageType = pageType;
	}
}
