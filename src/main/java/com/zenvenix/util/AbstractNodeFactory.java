package com.zenvenix.util;

/**
 * Builds the nodes of one node class, the class fixed by a reference type and a key type.
 * BTreeNodeFactory keeps one factory for each such pair.
 */
public abstract class AbstractNodeFactory
{
    /**
     * A new transient node of this factory's class. With a tree the node is initialized for it;
     * with null it is a bare node from the no-argument constructor.
     */
    public abstract BTreeNode createNode(BTreeImpl impl);

    /**
     * The class of the nodes this factory builds.
     */
    public abstract Class getNodeClass();
}
