/*
 * Keeps the undo log: page 0 of the file is a master page holding the database timestamp, the
 * transaction timestamp, the log length and the transaction number, and the log's notes follow
 * from PAGE_LENGTH on. Notes serialize themselves through this object's write methods into
 * m_currentPage, which is written to the file whenever it fills or is forced. writeNote appends
 * each note's total length after it, which lets LogScroller read notes back to front. rollback
 * flushes the log, replays the notes newest first into PageManager.undo, and then releases the
 * pages that PageAllocationNote records. open must be called before any other I/O.
 */
package com.bradetec.storage.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

final class Logger implements INoteWriter
{
    private PageManager m_pageManager;

    /**
     * When false, syncBuffers only clears its flag and never forces the file descriptor.
     */
    private boolean m_doSync;

    private RandomAccessFile m_file;
    private byte[] m_masterPageBuffer = new byte[Page.PAGE_LENGTH]; 
    /**
     * Logical end of the log in bytes, counting the master page; it starts at PAGE_LENGTH and
     * grows by each note's length plus 4.
     */
    private long m_logLength;
    
    //Database transaction Number 
    private long m_transactionNum = 0;
    
    private byte[] m_currentPage = new byte[Page.PAGE_LENGTH];
    private byte[] m_scratchBuffer = new byte[4];
    /**
     * Number of bytes filled in m_currentPage; the file pointer stays at the start of that page so
     * the page can be rewritten as it grows.
     */
    private short m_currentPageOffset;
    
    private LogScroller m_scroller = new LogScroller();
    /**
     * Set while rollback replays notes, so that undo code cannot append to the log being read.
     */
    private boolean m_inRollback = false;
    /**
     * Set by startTransaction and cleared by syncBuffers, so syncBuffersIfNeeded syncs once for
     * each started transaction.
     */
    private boolean m_needToSyncTransNum = false;

    /* Timestamp of the current transaction, stored in the master page of the log. */
    private long m_currentTransactionTimestamp = 0;

	 /* No of pages written in Log File. */
    private long m_logPagesWrite_statistics = 0;

    /* No of pages wrote for Master Log Page. */
    private long m_masterLogPageWrite_statistics = 0;

    /* No of pages read for Master Log Page. */
    private long m_masterLogPageRead_statistics = 0;

    /* No of times Log File has been synced. */
    private long m_logFileSync_statistics = 0;
       
    /**
     * The four master page fields are 8 bytes each, at offsets 0, 8, 16 and 24.
     */
    private static final short DB_TIMESTAMP_OFFSET = 0;
    private static final short TRANSACTION_TIMESTAMP_OFFSET = DB_TIMESTAMP_OFFSET + 8;
    private static final short LOG_LENGTH_OFFSET = TRANSACTION_TIMESTAMP_OFFSET + 8;
    private static final short TRANSACTION_NUMBER_OFFSET = LOG_LENGTH_OFFSET + 8;

    Logger()
    {
      m_logPagesWrite_statistics = 0;
      m_masterLogPageWrite_statistics = 0;
      m_masterLogPageRead_statistics = 0;
      m_logFileSync_statistics = 0;
    }

    /* Adds the collected statistics to the properties. */
    void getMetrics(Properties stats, String pre)
    {
      // Page reads happen in the scroller, so its counter is reported here.
      stats.setProperty(pre + ".logPagesRead_statistics"      , new Long(m_scroller.getPagesReadCount()).toString());
      stats.setProperty(pre + ".logPagesWrite_statistics"     , new Long(m_logPagesWrite_statistics).toString());
      stats.setProperty(pre + ".masterLogPageWrite_statistics", new Long(m_masterLogPageWrite_statistics).toString());
      stats.setProperty(pre + ".masterLogPageRead_statistics" , new Long(m_masterLogPageRead_statistics).toString());
      stats.setProperty(pre + ".logFileSync_statistics"       , new Long(m_logFileSync_statistics).toString());
    }
    
    // returns the transactionNum represented in the log file
    long open(String file, long dbTimestamp, long logMustExist, long transactionNum, PageManager mgr, boolean doSync) throws IOException
    {
        // Returns the transaction number stored in the log, or 0 for a new log.
        m_doSync = doSync;
        m_pageManager = mgr;
        File f = new File(file);
        boolean exists = f.exists();
        m_file = new RandomAccessFile(f, "rw");

        /* If the file length is less then the page length then file is 
         * considered to be empty. Check if the file had to exist from before and throw 
         * exception accordingly else treat it as a new file. */
        if (m_file.length() < Page.PAGE_LENGTH)
        {
            // Any non-zero logMustExist demands a log that already exists and is not empty; the
            // two messages tell a missing file from an empty one apart.
            if (logMustExist != 0)
            {
                if (!exists)
                {
                    throw new IOException("Could not open the log file \"" + file + "\"");
                }
                else
                {
                    throw new IOException ("Log file \"" + file + "\" is empty");
                }
            }
            
            // A new log holds only the master page, so its length equals one page.
            m_logLength = Page.PAGE_LENGTH;
            BitUtil.putLong(m_masterPageBuffer, DB_TIMESTAMP_OFFSET, dbTimestamp);
            m_transactionNum = 0;
            
            // Without a seek back, the file pointer is left at PAGE_LENGTH, where the first log
            // page is written.
            writeMasterPage(false);
            syncBuffers();
            
            return 0;
        }
        else
        {
            readMasterPage();

            // The log may be one transaction ahead of the data file: a log at 8 accepts a data
            // file at 8 or at 7.
            if ((m_transactionNum == transactionNum) || ((m_transactionNum - 1) == transactionNum))
            {
                /* If either of the transaction numbers matches then 
                 * acceptable. */
            }
            else
            {
                throw new IOException("The log file: " + file + " transaction: " + m_transactionNum + " mismatches the data file transaction: " + transactionNum);
            }
            return m_transactionNum;
        }
    }
    
    /**
     * Copies the in-memory log length, transaction number and timestamp into the buffer, then
     * rewrites the whole page at offset 0; with seek set the file pointer returns to the current
     * log page, otherwise it stays at PAGE_LENGTH.
     */
    private void writeMasterPage(boolean seek) throws IOException
    {
        BitUtil.putLong(
                m_masterPageBuffer, 
                LOG_LENGTH_OFFSET, 
                m_logLength);

        BitUtil.putLong(
                 m_masterPageBuffer, 
                 TRANSACTION_NUMBER_OFFSET, 
                 m_transactionNum);
        
        BitUtil.putLong(
            m_masterPageBuffer, 
            TRANSACTION_TIMESTAMP_OFFSET, 
              m_currentTransactionTimestamp);
       
        long filePtr =  m_file.getFilePointer();
        m_file.seek(0);
        m_file.write(m_masterPageBuffer);

        ++m_masterLogPageWrite_statistics;

        if (seek)
        {
            m_file.seek(filePtr);
        }
    }
    

    /**
     * Loads the master page and its fields into memory; the file pointer is left at PAGE_LENGTH.
     */
    private void readMasterPage() throws IOException
    {
        m_file.seek(0);
        m_file.read(m_masterPageBuffer);

        ++m_masterLogPageRead_statistics;

        m_logLength = BitUtil.getLong(
                      m_masterPageBuffer, 
                      LOG_LENGTH_OFFSET); 

        m_transactionNum = BitUtil.getLong(
                            m_masterPageBuffer, 
                            TRANSACTION_NUMBER_OFFSET);

        m_currentTransactionTimestamp = BitUtil.getLong(
                                 m_masterPageBuffer, 
                     TRANSACTION_TIMESTAMP_OFFSET);

    }


    void syncBuffersIfNeeded() throws IOException
    {
        if (m_needToSyncTransNum)
        {
            syncBuffers();
        }
    }
    
    private void syncBuffers() throws IOException
    {
        // The flag is cleared even when m_doSync is false.
        m_needToSyncTransNum = false;
        if (m_doSync)
        {
            m_file.getFD().sync();

            ++m_logFileSync_statistics;
        }
    }

    /**
     * The current page is written before the master page, so the log length recorded there covers
     * only note bytes already written to the file.
     */
    void forceToDisk(boolean sync) throws IOException
    {
        writeCurrentPage();
        writeMasterPage(true);

        if (sync)
        {
            syncBuffers();
        }
    }

    void close() throws IOException
    {
        if (m_file != null)
        {
            m_file.close();
        }
    }

    long getDBTimestamp()
    {
        return BitUtil.getLong(m_masterPageBuffer, DB_TIMESTAMP_OFFSET);
    }
    
    long getTransTimestamp()
    {
        return m_currentTransactionTimestamp;
    }
    /**
     * Records the new number and timestamp in the master page and marks a sync as needed; the file
     * pointer is left at PAGE_LENGTH.
     */
    void startTransaction(long transNum, long timeStamp) throws IOException
    {
        m_needToSyncTransNum = true;
        m_transactionNum = transNum;
        m_currentTransactionTimestamp = timeStamp;
        writeMasterPage(false);
    }

    /**
     * Empties the log logically by moving its end back to the master page; the file is not
     * truncated, and later pages are written from PAGE_LENGTH again.
     */
    void reset() throws IOException
    {
        m_logLength = Page.PAGE_LENGTH;
        m_currentPageOffset = 0;
        writeMasterPage(false);
    }

    void writeNote(INote note) throws IOException
    {
        if (m_inRollback)
        {
            throw new Error("writeNote attempt during rollback.");
        }
        
        // The 4 bytes account for the trailing length field; a note that writes 26 bytes is stored
        // with length 30, which LogScroller relies on to step back.
        int length = note.writeNote(this) + 4;
        
        BitUtil.putInt(m_scratchBuffer, 0, length);
        write(m_scratchBuffer, 0, 4);
        m_logLength += length;
    }

    public void write(byte b) throws IOException
    {
        m_scratchBuffer[0] = b;
        write(m_scratchBuffer, 0, 1);
    }

    public void write(byte[] buff, int off, int len) throws IOException
    {
        int remaining = len;
        int currentOffset = off;
        while (remaining > 0)
        {
            // A full page is written only when more bytes arrive, so a page that just filled stays
            // buffered until the next write or forceToDisk.
            if (m_currentPageOffset == Page.PAGE_LENGTH)
            {
                writeCurrentPage();
            }
            
            int amountToCopy = Storage.MIN(Page.PAGE_LENGTH - m_currentPageOffset, remaining);
            System.arraycopy(buff, currentOffset, m_currentPage, m_currentPageOffset, amountToCopy);
            m_currentPageOffset += amountToCopy;
            remaining -= amountToCopy;
            currentOffset += amountToCopy;
        }
    }
    
    /**
     * Always writes the whole buffer, so the tail of a partial page holds stale bytes beyond
     * m_currentPageOffset.
     */
    void writeCurrentPage() throws IOException
    {
        if (m_currentPageOffset == 0)
        {
            return;
        }
        
        m_file.write(m_currentPage);

        ++m_logPagesWrite_statistics;

        if (m_currentPageOffset == Page.PAGE_LENGTH)
        {
            // we just wrote a full page, prepare for next one
            m_currentPageOffset = 0;
        }
        else
        {
            // we wrote a partial page, meaning we are at the end.
            // seek back so we continue to write back in the same page 
            // later too.
            m_file.seek(m_file.getFilePointer() - Page.PAGE_LENGTH);
        }
    }

    void rollbackRecover() throws IOException
    {
        // The log length is recomputed by scanning the notes forward from PAGE_LENGTH rather than
        // taken from the master page.
        m_logLength = LogRecoveryUtility.findLogLength(m_file);
        rollback();
    }
    
    void rollback() throws IOException
    {
        m_inRollback = true;
        try
        {
            // Flushes the buffered page so that the scroller, which reads from the file, sees
            // every note.
            forceToDisk(false);
            
            m_scroller.init(m_file, m_logLength);
            
            long lastPage = 0;
            long firstPage = 0;
            // Notes arrive newest first, so firstPage ends up as the page from the newest
            // allocation note and lastPage as the page from the oldest.
            while (m_scroller.hasMoreNotes())
            {
                INote note = m_scroller.getNextNote();

                if (note instanceof PageAllocationNote)
                {
                    long pageNum = ((PageAllocationNote) note).m_allocatedPage;
                    if (firstPage == 0)
                    {
                        // remember first allocated page
                        firstPage = pageNum;
                    }
                    lastPage = pageNum;
                }
                else
                {
                    // Every note that is not a page allocation is handed to PageManager to revert.
                    m_pageManager.undo(note);
                }

                // flush the page buffer.
                m_pageManager.writePagesIfNeeded(false);
            }
            
            // reset the allocated pages.
            if (lastPage != 0)
            {
                // Allocated pages are released once, after every other note has been undone.
                m_pageManager.deallocate(lastPage, firstPage);
            }
        }
        finally
        {
            // The flag is cleared even if undo fails, so writeNote works again afterwards.
            m_inRollback = false;
        }

    }

    long getLogLength()
    {
        return m_logLength;
    }
}
