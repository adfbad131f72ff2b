package com.zenvenix;

/**
 * An <code>ObjectException</code> is thrown for errors involving a
 * particular persistent object or reference.
 * 
 */
public class ObjectException extends ObjectStoreException
{
    /**
     * Base for object errors; catching it also catches ObjectNotFoundException.
     */
    public ObjectException(String s) {super(s);}
}
