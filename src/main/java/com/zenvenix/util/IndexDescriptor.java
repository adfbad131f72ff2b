package com.zenvenix.util;

/**
 * Describes an index: the class of the elements, the path to their keys, and whether the index
 * is ordered and allows duplicate keys.
 */
public class IndexDescriptor
{
    private final Class elementClass;
    private final String pathString;
    private final boolean ordered;
    private final boolean duplicates;

    public IndexDescriptor(Class elementClass, String pathString, boolean ordered, boolean duplicates)
    {
        this.elementClass = elementClass;
        this.pathString = pathString;
        this.ordered = ordered;
        this.duplicates = duplicates;
    }

    public Class elementClass()
    {
        return elementClass;
    }

    public String pathString()
    {
        return pathString;
    }

    public boolean ordered()
    {
        return ordered;
    }

    public boolean duplicates()
    {
        return duplicates;
    }
}
