package com.zenvenix;

/**
 *A <code>DatabaseException</code> is thrown for errors involving a database.
 * 
 *
 */
public class DatabaseException extends ObjectStoreException
{
    /**
     * Base for database errors; the subclasses shown carry only a message.
     */
    public DatabaseException(String s) {super(s);}
}
