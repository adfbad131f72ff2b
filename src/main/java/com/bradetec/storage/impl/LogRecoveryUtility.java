package com.bradetec.storage.impl;

import java.io.IOException;
import java.io.RandomAccessFile;

final class LogRecoveryUtility
{
    /** Takes a note's bytes and drops them: writeNote returns how many it wrote. */
    private static final INoteWriter BYTE_COUNTER = new INoteWriter()
    {
        public void write(byte[] buffer, int offset, int length)
        {
        }

        public void write(byte b)
        {
        }
    };

    /**
     * Prints every note found from the end of the master page onwards; args[0] is the log file
     * path.
     */
    public static void main(String[] args) throws Exception
    {
        byte[] buff = readLog(new RandomAccessFile(args[0], "r"));
        int currentPtr = Page.PAGE_LENGTH;
        while(currentPtr != -1)
        {
            currentPtr = findNextNote(buff, currentPtr, true);
        }
    }
    
    /**
     * Scans notes forward and returns the end offset of the last one found, or -1 if none is
     * found.
     */
    static int findLogLength(RandomAccessFile log) throws IOException
    {
        byte[] buff = readLog(log);
        int currentPtr = Page.PAGE_LENGTH;
        int returnPtr = -1;
        
        while(currentPtr != -1)
        {
            currentPtr = findNextNote(buff, currentPtr, false);
            if (currentPtr != -1)
            {
                returnPtr = currentPtr;
            }
        }
        
        return returnPtr;
    }
    
    private static int findNextNote(byte[] buff, int currentPtr, boolean print) throws IOException
    {
        // end of the log data reached
        if (currentPtr >= buff.length)
        {
            return -1;
        }
        byte type = buff[currentPtr];
        // A type byte outside 1..LAST_TYPE_NUM is taken as the end of valid log data.
        if (type < 1 || type > NoteFactory.LAST_TYPE_NUM)
        {
            return -1;
        } 
        INote note = NoteFactory.createNote(type, buff, currentPtr + 1);
        
        if (print)
            System.out.println("Location: " + currentPtr + " Note " + type + " " + note + " page num " + note.getPageNum());
        
        // The note ends with its total length, which counts itself and points back to its start.
        // Example: a note starting at 100 that writes 26 bytes has its length 30 at 126, and
        // 126-30+4 = 100, so the next note starts at 130.
        int i = currentPtr + note.writeNote(BYTE_COUNTER);
        if (i <= buff.length - 4 && (i - BitUtil.getInt(buff, i) + 4) == currentPtr)
        {
            return i + 4;
        }
        
        return -1;
    }
    
    private static byte[] readLog(RandomAccessFile log) throws IOException
    {
        long filePtr = log.getFilePointer();
        log.seek(0);
        byte[] buff = new byte[(int)log.length()];
        log.read(buff);
        log.seek(filePtr);
        return buff;
    }
}
