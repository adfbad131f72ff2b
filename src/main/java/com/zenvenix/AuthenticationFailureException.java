/*
 * Final ObjectStoreException subclass whose single constructor passes its message unchanged to the
 * superclass.
 */
package com.zenvenix;

public final class AuthenticationFailureException extends ObjectStoreException {

    public AuthenticationFailureException(String s)
    {
        super(s);
    }
}
