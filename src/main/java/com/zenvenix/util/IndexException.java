package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * An <code>IndexException</code> is thrown when an index cannot be built or
 * used as asked, for example for a key class that an ordered index cannot hold.
 */
public class IndexException extends ObjectStoreException
{
    public IndexException(String s) {super(s);}
}
