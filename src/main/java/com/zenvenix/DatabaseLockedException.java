package com.zenvenix;

/**
 * A <code>DatabaseLockedException</code> is thrown when a lock on a
 * database cannot be granted without waiting.
 * 
 *
 */
public final class DatabaseLockedException extends DatabaseException
{
    public DatabaseLockedException(String name) {
        // The name appears in quotes in the message, e.g. "db1".
        super ("The database named \"" + name + "\" is locked by another session.");
    }
}
