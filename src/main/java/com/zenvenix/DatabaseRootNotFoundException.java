package com.zenvenix;

/**
 * A <code>DatabaseRootNotFoundException</code> is thrown when a database
 * has no root of the given name.
 * 
 */
public final class DatabaseRootNotFoundException extends DatabaseException
{
    public DatabaseRootNotFoundException(String s) {
        super(s);
    }
}
