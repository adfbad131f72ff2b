package com.zenvenix;

/**
 * A <code>DatabaseRootAlreadyExistsException</code> is thrown when an
 * attempt is made to create a root whose name is already in use.
 * 
 */
public final class DatabaseRootAlreadyExistsException extends DatabaseException
{
    public DatabaseRootAlreadyExistsException(String s) {
        super(s);
    }
}
