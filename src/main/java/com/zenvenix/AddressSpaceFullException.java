package com.zenvenix;

/**
 *An <code>AddressSpaceFullException</code> is thrown when no more objects
 * can be created in the current process.
 * 
 */
public class AddressSpaceFullException extends ObjectStoreException
{
    /**
     * Carries only a message; no cause or other state is kept.
     */
    public AddressSpaceFullException(String s) {super(s);}
}
