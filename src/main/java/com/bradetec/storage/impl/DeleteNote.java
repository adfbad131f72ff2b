package com.bradetec.storage.impl;

import java.io.IOException;

/*
 General note structure:
 first byte indicates note type, followed by type-specific fields - see below.
 All note types must include at the end of structure one integer field not counted
 as part of note structure but appended after the note - which is total length of serialized note. 
 */
final class DeleteNote implements IObjectsBufferNote
{
  /**
   * Type byte written first and mapped back to DeleteNote by NoteFactory; it must stay unique and
   * within 1..NoteFactory.LAST_TYPE_NUM.
   */
  static final byte NOTE_TYPE = 4;

  /*
   1  byte of {@link #NOTE_TYPE}. <br>
   8  bytes of {@link #m_dbkey}. <br>
   2  bytes of {@link #m_length}. <br>
   {@link #m_length}  bytes of {@link #m_oldValue}. <br>
   1  byte of {@link #m_lead}. <br>
   1  byte of {@link #m_last}. <br>
   4  bytes of {@link #m_classType} if {@link #m_lead}. <br>
   8  bytes of {@link #m_totalObjectLength} if {@link #m_lead} and not {@link #m_last}. <br>
   8  bytes of {@link #m_nextFragmentDbkey} if not {@link #m_last}.  */

  long m_dbkey;
  byte[] m_oldValue;
  int m_offset;
  short m_length;
  boolean m_lead;
  boolean m_last;
  int m_classType;
  long m_totalObjectLength;
  long m_nextFragmentDbkey;
  byte[] m_scratchBuffer = new byte[8];

  public long getPageNum()
  {
    return Dbkey.getPageNumber(m_dbkey);
  }

  public byte getSlotNum()
  {
    return Dbkey.getSlot(m_dbkey);
  }

  /**
   * Writes the fields in the layout order above. The return value excludes the trailing length
   * int, which Logger.writeNote appends and counts.
   */
  public int writeNote(INoteWriter noteWriter) throws IOException
  {
    noteWriter.write(NOTE_TYPE);
    BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
    noteWriter.write(m_scratchBuffer, 0, 8);
    BitUtil.putShort(m_scratchBuffer, 0, m_length);
    noteWriter.write(m_scratchBuffer, 0, 2);

    noteWriter.write(m_oldValue, m_offset, m_length);

    noteWriter.write((byte) (m_lead ? 1 : 0));
    noteWriter.write((byte) (m_last ? 1 : 0));

    // Example: a 5-byte old value with lead and last set gives 1+8+2+5+2 = 18, plus 4 for the
    // class type = 22.
    int totalLength = 1 + 8 + 2 + m_length + 2 * 1;

    if (m_lead)
    {
      BitUtil.putInt(m_scratchBuffer, 0, m_classType);
      noteWriter.write(m_scratchBuffer, 0, 4);
      totalLength += 4;
    }

    if (m_lead && !m_last)
    {
      BitUtil.putLong(m_scratchBuffer, 0, m_totalObjectLength);
      noteWriter.write(m_scratchBuffer, 0, 8);
      totalLength += 8;
    }

    if (!m_last)
    {
      BitUtil.putLong(m_scratchBuffer, 0, m_nextFragmentDbkey);
      noteWriter.write(m_scratchBuffer, 0, 8);
      totalLength += 8;
    }

    return totalLength;
  }

  /**
   * The offset points just past the type byte, so the type is not read here. Reads must mirror
   * writeNote's order and conditions exactly.
   */
  public void initNote(byte[] buffer, int offset)
  {
    int off = offset;
    m_dbkey = BitUtil.getLong(buffer, off);
    off += 8;

    // The old value is not copied: m_oldValue aliases the buffer, so the note is only valid while
    // that buffer is not reused.
    m_oldValue = buffer;
    m_length = BitUtil.getShort(buffer, off);
    off += 2;

    m_offset = off;
    off += m_length;

    m_lead = buffer[off++] == 1;
    m_last = buffer[off++] == 1;

    if (m_lead)
    {
      m_classType = BitUtil.getInt(buffer, off);
      off += 4;
    }

    if (m_lead && !m_last)
    {
      m_totalObjectLength = BitUtil.getLong(buffer, off);
      off += 8;
    }

    if (!m_last)
    {
      m_nextFragmentDbkey = BitUtil.getLong(buffer, off);
    }
  }

  void initNote(long dbkey,
                byte[] oldValue,
                int offset,
                short length,
                boolean lead,
                boolean last,
                int classType,
                long totalObjectLength,
                long nextFragmentDbkey)
  {
    m_dbkey = dbkey;
    m_oldValue = oldValue;
    m_offset = offset;
    m_length = length;
    m_lead = lead;
    m_last = last;
    m_classType = classType;
    m_totalObjectLength = totalObjectLength;
    m_nextFragmentDbkey = nextFragmentDbkey;
  }
}
