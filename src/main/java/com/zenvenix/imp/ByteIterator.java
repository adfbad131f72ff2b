package com.zenvenix.imp;

/**
 * Iterates over a sequence of bytes, such as the bytes of a key.
 */
public abstract class ByteIterator
{
    public abstract boolean hasNext();

    public abstract byte next();
}
