/*
 * Walks the log file's notes backwards, newest first, starting from a given end offset. Because
 * each note is followed by its own total length, reading backwards yields the length first and
 * then the note body, which read copies out page by page from the end of the file towards page 1.
 * Page 0 of the log holds the master page and is never read here, so notes exist only while the
 * end offset lies past it. init must run before getNextNote.
 */
package com.bradetec.storage.impl;

import java.io.IOException;
import java.io.RandomAccessFile;

final class LogScroller
{
    private RandomAccessFile m_file;
    private byte[] m_noteBuffer = new byte[Page.PAGE_LENGTH];

    private byte[] m_currentPageBuffer = new byte[Page.PAGE_LENGTH];

    /* Number of log pages read, collected for metrics. */
    private long m_logPagesRead_statistics = 0;

    private byte[] m_scratchBuffer = new byte[4];

    /**
     * File offset just past the newest unread note; it drops by each note's full length as notes
     * are returned.
     */
    private long m_noteEndOffset;

    private long m_nextPageToRead;

    /**
     * Index of the last unread byte in m_currentPageBuffer; it becomes negative once that page is
     * used up.
     */
    private short m_offsetInPage;

    void init(RandomAccessFile log, long noteEndOffset) throws IOException
    {
        m_file = log;
        m_noteEndOffset = noteEndOffset;
        if (!hasMoreNotes())
        {
            return;
        }

        long pageNum = pageNumFromLength(noteEndOffset);
        
        m_nextPageToRead = pageNum;
        readNextPage();
        
        // The end offset points one past the note, so subtracting 1 gives its last byte; for
        // example, an end offset of 3*PAGE_LENGTH maps to page 2 with offset PAGE_LENGTH-1.
        m_offsetInPage = (short)(noteEndOffset - pageNum * Page.PAGE_LENGTH 
                                     - 1);
    }


    boolean readNextPage() throws IOException
    {
        if (m_nextPageToRead == 0)
        {
            return false;
        }

        // The post-decrement makes the next call fetch the preceding page, and the zero check
        // above keeps the master page from being read.
        m_file.seek(m_nextPageToRead-- * Page.PAGE_LENGTH);
        m_file.read(m_currentPageBuffer);

        ++m_logPagesRead_statistics;
        
        return true;
    }

    long getPagesReadCount()
    {
        return m_logPagesRead_statistics;
    }
    

    boolean hasMoreNotes()
    {
        return m_noteEndOffset > Page.PAGE_LENGTH;
    }

    INote getNextNote() throws IOException
    {
        if (!hasMoreNotes())
        {
            throw new Error("No more notes");
        }

        read(m_scratchBuffer, 0, 4);
        // The stored length counts its own 4 bytes, which were just consumed.
        int noteLength = BitUtil.getInt(m_scratchBuffer, 0) - 4;
        
        if (m_noteBuffer.length < noteLength)
        {
            m_noteBuffer = new byte[noteLength];
        }
        read(m_noteBuffer, 0, noteLength);

        byte type = m_noteBuffer[0];
        // The type byte is at index 0 and the fields start at 1; a DeleteNote keeps a reference to
        // this reused buffer, so each returned note must be used before the next call.
        INote returnValue = NoteFactory.createNote(type, m_noteBuffer, 1);
        // Steps back over both the body and its length field.
        m_noteEndOffset -= noteLength + 4;
        return returnValue;
    }

    /* Reads the log backwards, filling the buffer from its end towards its start. */
    void read(byte[] buff, int offset, int length) throws IOException
    {
        int lengthToRead = length;

        while (lengthToRead > 0)
        {
            // No more than m_offsetInPage+1 unread bytes remain in the current page.
            short amountRead = (short) Storage.MIN(lengthToRead, (short)(m_offsetInPage + 1));
            // Each chunk goes into the tail of the part of buff still unfilled, so the bytes end
            // up in file order even though they are read back to front.
            System.arraycopy(m_currentPageBuffer, m_offsetInPage - amountRead + 1, buff, offset + lengthToRead - amountRead, amountRead);
            lengthToRead -= amountRead;
            m_offsetInPage -= amountRead;

            // At page 1 readNextPage returns false and the offset stays negative, which ends any
            // further reading.
            if (m_offsetInPage < 0 && readNextPage())
            {
                m_offsetInPage = (short)(Page.PAGE_LENGTH - 1);
            }

        }
    }

    /**
     * Maps an end offset to the page holding its last byte: 2*PAGE_LENGTH gives page 1, while
     * 2*PAGE_LENGTH+5 gives page 2.
     */
    private static long pageNumFromLength(long length)
    {
        boolean exactMultiple = (length % Page.PAGE_LENGTH) == 0;
        long pageNum = length / Page.PAGE_LENGTH;
        if (exactMultiple)
        {
            --pageNum;
        }

        return pageNum;
    }
}
