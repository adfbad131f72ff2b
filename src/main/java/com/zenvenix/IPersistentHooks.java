package com.zenvenix;

/**
 * Persistent classes implement this interface, in addition to
 * <code>IPersistent</code>, to be told about changes in their persistent
 * life cycle.
 *
 * @see IPersistent
 */
public interface IPersistentHooks
{
    /**
     * Called before the object is destroyed, so it can destroy what it owns.
     */
    void preDestroyPersistent();

    /**
     * Called after initializeContents, so transient fields can be rebuilt.
     */
    void postInitializeContents();

    /**
     * Called before flushContents.
     */
    void preFlushContents();

    /**
     * Called before clearContents.
     */
    void preClearContents();
}
