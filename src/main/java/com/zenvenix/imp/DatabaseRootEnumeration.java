package com.zenvenix.imp;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates root names from the server's enumeration of them.
 */
public class DatabaseRootEnumeration extends com.zenvenix.DatabaseRootEnumeration
{
    // The server's enumeration; null when the database never had a root.
    private Enumeration names;

    public DatabaseRootEnumeration(Enumeration names)
    {
        this.names = names;
    }

    public boolean hasMoreElements()
    {
        return names != null && names.hasMoreElements();
    }

    public Object nextElement()
    {
        return nextName();
    }

    public String nextName()
    {
        if (names == null)
            throw new NoSuchElementException();
        return (String)names.nextElement();
    }
}
