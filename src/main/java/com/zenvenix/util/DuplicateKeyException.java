package com.zenvenix.util;

/**
 * A <code>DuplicateKeyException</code> is thrown when an element is put into
 * an index that does not allow duplicate keys, under a key that another element
 * already has.
 */
public class DuplicateKeyException extends IndexException
{
    public DuplicateKeyException(String s) {super(s);}
}
