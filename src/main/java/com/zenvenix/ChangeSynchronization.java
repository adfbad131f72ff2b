package com.zenvenix;

/**
 * This interface is an extension of TransactionSynchronization
 * to provide hooks for object state changes.
 * 
 *
 */

public interface ChangeSynchronization extends TransactionSynchronization
{

    /** 
     * The hook invoked after the given object has been created.
     * 
     */
     void afterCreated(Object obj);

    /**
     * The hook invoked before the given object is destroyed.
     * 
     */
     void beforeDestroyed(Object obj);

    /**
     * The hook invoked after the given object has been updated.
     * 
     */
     void afterUpdated(Object obj);

}
