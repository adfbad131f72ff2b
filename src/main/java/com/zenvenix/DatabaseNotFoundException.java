package com.zenvenix;

/**
 * A <code>DatabaseNotFoundException</code> is thrown when the file or
 * directory of a database does not exist.
 * 
 */
public final class DatabaseNotFoundException extends DatabaseException
{
    public DatabaseNotFoundException(String s) {
        super(s);
    }
}
