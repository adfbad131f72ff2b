package com.zenvenix.util;

import java.util.Collection;

/**
 * A collection whose elements can also be found through indexes, each keyed by a path followed
 * from the elements.
 */
public interface IndexedCollection extends Collection
{
    /**
     * The index that the collection itself is kept by.
     */
    IndexDescriptor getPrimaryIndexDescriptor();

    /**
     * The other indexes, or null when there are none.
     */
    IndexDescriptorSet getSecondaryIndexDescriptors();

    /**
     * Adds an index on path over the elements of elementClass.
     */
    void addIndex(Class elementClass, String path, boolean ordered, boolean duplicates);

    /**
     * True when the collection has an index on path over elementClass (an ordered one if
     * ordered is true).
     */
    boolean hasIndex(Class elementClass, String path, boolean ordered);
}
