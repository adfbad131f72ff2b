package com.zenvenix;

import java.util.Enumeration;

/**
 * Enumerates the names of the roots of a database.
 *
 * @see Database#getRoots()
 */
public abstract class DatabaseRootEnumeration implements Enumeration
{
    /**
     * Returns the next root name; the same value nextElement() returns, typed as a String.
     */
    public abstract String nextName();
}
