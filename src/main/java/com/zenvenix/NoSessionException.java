package com.zenvenix;

/**
 * A <code>NoSessionException</code> is thrown when the current thread is not
 * associated with a session, or its session has been terminated.
 * 
 */
public final class NoSessionException extends ObjectStoreException
{
    public NoSessionException(String s) {super(s);}
}
