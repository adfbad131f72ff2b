package com.zenvenix;

/**
 * A <code>WrongSessionException</code> is thrown when a thread that is
 * already associated with one session tries to use another.
 * 
 */
public final class WrongSessionException extends ObjectStoreException
{
    public WrongSessionException(String s) {super(s);}
}
