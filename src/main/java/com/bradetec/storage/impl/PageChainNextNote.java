/*
 * Records a page number, its former next-page link and a chain number as an 18-byte record: type
 * byte 7, two 8-byte longs, then the chain byte. initNote reads the three fields back in write
 * order from buffPos, so that position must point at the page number, not at the type byte.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

final class PageChainNextNote implements IPageNote
{
        static final byte NOTE_TYPE = 7;
        byte[] m_scratchBuffer = new byte[8];
        long m_pageNumber;
        long m_oldNextPage;
        byte m_chainNumber;

        public long getPageNum()
        {
                return m_pageNumber;
        }

        public int writeNote(INoteWriter writer) throws IOException
        {
                writer.write(NOTE_TYPE);
                // One scratch buffer serves both longs; each is written out before the next one
                // overwrites it.
                BitUtil.putLong(m_scratchBuffer, 0, m_pageNumber);
                writer.write(m_scratchBuffer, 0, 8);
                BitUtil.putLong(m_scratchBuffer, 0, m_oldNextPage);
                writer.write(m_scratchBuffer, 0, 8);
                writer.write(m_chainNumber);
                return 1+8+8+1;
        }

        public void initNote(byte[] buffer, int buffPos)
        {
                m_pageNumber = BitUtil.getLong(buffer, buffPos);
                buffPos+=8;
                m_oldNextPage = BitUtil.getLong(buffer, buffPos);
                buffPos+=8;
                m_chainNumber = buffer[buffPos];
        }

        void initNote(long pageNumber, long oldNextPage, byte chainNumber)
        {
                m_pageNumber = pageNumber;
                m_oldNextPage = oldNextPage;
                m_chainNumber = chainNumber;
        }
}
