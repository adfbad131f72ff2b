package com.zenvenix;

/**
 * An <code>ObjectNotFoundException</code> is thrown when a reference
 * names an object that does not exist, for example because it was destroyed.
 * 
 */
public class ObjectNotFoundException extends ObjectException
{
    public ObjectNotFoundException(String s) {super(s);}
}
