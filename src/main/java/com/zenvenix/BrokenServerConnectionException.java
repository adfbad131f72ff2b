package com.zenvenix;

/**
 * Thrown when the connection to the server is broken. Like any
 * <code>AbortException</code>, it aborts the current transaction.
 */
public final class BrokenServerConnectionException extends AbortException
{
    public BrokenServerConnectionException(String s)
    {
        // The AbortException constructor aborts the current transaction, if any, before this
        // returns.
        super(s);
    }
}
