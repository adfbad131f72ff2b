/*
 * Logs one allocated page number as a 9-byte record, the type byte 5 followed by the number in 8
 * bytes, which initNote reads back from the given position.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

final class PageAllocationNote implements INote
{
        static final byte NOTE_TYPE = 5;
        byte[] m_scratchBuffer = new byte[8];
        long m_allocatedPage;

        public long getPageNum()
        {
                // Returns 0 whatever page was allocated.
                return 0;
        }

        public int writeNote(INoteWriter writer) throws IOException
        {
                writer.write(NOTE_TYPE);
                BitUtil.putLong(m_scratchBuffer, 0, m_allocatedPage);
                writer.write(m_scratchBuffer, 0, 8);
                return 9;
        }

        public void initNote(byte[] buffer, int buffPos)
        {
                m_allocatedPage = BitUtil.getLong(buffer, buffPos);
        }

        void initNote(long allocatedPage)
        {
                m_allocatedPage = allocatedPage;
        }
}
