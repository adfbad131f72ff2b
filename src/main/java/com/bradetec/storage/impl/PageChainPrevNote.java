/*
 * Records a page number, its former previous-page link and a chain number as an 18-byte record:
 * type byte 6, two 8-byte longs, then the chain byte. initNote reads the fields back in write
 * order from buffPos, which must point at the page number rather than at the type byte.
 */
package com.bradetec.storage.impl;

import java.io.IOException;

final class PageChainPrevNote implements IPageNote
{
        static final byte NOTE_TYPE = 6;
        byte[] m_scratchBuffer = new byte[8];
        long m_pageNumber;
        long m_oldPrevPage;
        byte m_chainNumber;

        public long getPageNum()
        {
                return m_pageNumber;
        }

        public int writeNote(INoteWriter writer) throws IOException
        {
                writer.write(NOTE_TYPE);
                // The shared 8-byte scratch buffer is filled and written once per long, so the
                // second putLong can safely reuse it only after the first write.
                BitUtil.putLong(m_scratchBuffer, 0, m_pageNumber);
                writer.write(m_scratchBuffer, 0, 8);
                BitUtil.putLong(m_scratchBuffer, 0, m_oldPrevPage);
                writer.write(m_scratchBuffer, 0, 8);
                writer.write(m_chainNumber);
                return 1+8+8+1;
        }

        public void initNote(byte[] buffer, int buffPos)
        {
                m_pageNumber = BitUtil.getLong(buffer, buffPos);
                buffPos+=8;
                m_oldPrevPage = BitUtil.getLong(buffer, buffPos);
                buffPos+=8;
                m_chainNumber = buffer[buffPos];
        }

        void initNote(long pageNumber, long oldPrevPage, byte chainNumber)
        {
                m_pageNumber = pageNumber;
                m_oldPrevPage = oldPrevPage;
                m_chainNumber = chainNumber;
        }
}
