package com.zenvenix;

/**
 * A <code>DatabaseNeedsRecoveryException</code> is thrown when a database
 * whose log needs recovery is opened in a mode that cannot recover it.
 * 
 */
public final class DatabaseNeedsRecoveryException extends DatabaseException
{
    public DatabaseNeedsRecoveryException(String s) {
        super(s);
    }
}
