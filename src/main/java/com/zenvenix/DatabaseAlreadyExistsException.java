package com.zenvenix;

/**
 * A <code>DatabaseAlreadyExistsException</code> is thrown when an
 * attempt is made to create a database that already exists.
 * 
 *
 */
public final class DatabaseAlreadyExistsException extends DatabaseException
{
    public DatabaseAlreadyExistsException(String name) {
        // The name appears in quotes in the message, e.g. "db1".
        super ("The database named \"" + name + "\" already exists.");
    }
}
