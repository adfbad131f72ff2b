/*
 * Final database exception that carries only a caller-supplied message, forwarded unchanged.
 */
package com.zenvenix;

public final class AccessViolationException extends DatabaseException
{
    public AccessViolationException(String s) {
        super(s);
    }
}
