package com.zenvenix;

/**
 * An <code>IncompatibleOpenModeException</code> is thrown when a database
 * is opened with a mode other than the one it is already open with.
 * 
 */
public final class IncompatibleOpenModeException extends DatabaseException
{
    public IncompatibleOpenModeException(String s) {
        super(s);
    }
}
