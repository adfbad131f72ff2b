package com.zenvenix;

/**
 * A <code>FatalInternalException</code> is thrown when ObjectStore detects
 * an internal error or a failed assertion.
 * 
 */
public class FatalInternalException extends ObjectStoreException
{
    /**
     * The message describes the inconsistency that was found.
     */
    public FatalInternalException(String s) {super(s);}
}
