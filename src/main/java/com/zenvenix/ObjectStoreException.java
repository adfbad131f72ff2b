package com.zenvenix;

/**
 * An <code>ObjectStoreException</code> is the root of the exceptions
 * thrown by ObjectStore. It is unchecked, so methods need not declare it.
 *
 */
public class ObjectStoreException extends RuntimeException
{
    /**
     * Carries only a message; the subclasses add their own wording.
     */
    public ObjectStoreException(String s) {super(s);}
}
