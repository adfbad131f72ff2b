/*
 * Log note saving the bytes a replace overwrote, keyed by a dbkey whose page and slot locate them
 * for undo.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

final class ReplaceNote implements IObjectsBufferNote {
	final static byte NOTE_TYPE = 10;
	long m_dbkey;
	byte[] m_oldValue;
	int m_offset;
	short m_length;
	byte[] m_scratchBuffer;

	ReplaceNote() {
		m_scratchBuffer = new byte[8];
	}

	public long getPageNum() {
		return Dbkey.getPageNumber(m_dbkey);
	}

	public byte getSlotNum() {
		return Dbkey.getSlot(m_dbkey);
	}

	public int writeNote(INoteWriter writer) throws IOException {
		int offset = 0;
		writer.write(NOTE_TYPE);
		BitUtil.putLong(m_scratchBuffer, offset, m_dbkey);
		writer.write(m_scratchBuffer, 0, 8);
		offset = 0;
		BitUtil.putShort(m_scratchBuffer, offset, m_length);
		writer.write(m_scratchBuffer, 0, 2);

		// The old value follows its 2-byte length, so a 5-byte value gives 1 + 8 + 2 + 5 = 16
		// bytes.
		writer.write(m_oldValue, m_offset, m_length);
		return 1 + 8 + 2 + m_length;
	}

	public void initNote(byte[] note, int offset) {
		int start = offset;
		m_dbkey = BitUtil.getLong(note, start);
		start += 8;
		m_length = BitUtil.getShort(note, start);
		start += 2;
		// No copy is made: the note points into the given array just past the length, so that
		// array must stay unchanged while the note is used.
		m_oldValue = note;
		m_offset = start;
	}

	void initNote(long dbkey, byte[] oldValue, int offset, short length) {
		m_dbkey = dbkey;
		m_oldValue = oldValue;
		m_offset = offset;
		m_length = length;
	}
}
