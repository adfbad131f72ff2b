package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * A <code>BTreeEntryNotFoundException</code> is thrown when a B-tree holds no
 * entry with the key, or with the key and value, that an operation asks for.
 * It is unchecked, so callers catch it only where a missing entry is expected.
 */
public class BTreeEntryNotFoundException extends ObjectStoreException
{
    public BTreeEntryNotFoundException() {super("The entry was not found in the B-tree");}

    public BTreeEntryNotFoundException(String s) {super(s);}
}
