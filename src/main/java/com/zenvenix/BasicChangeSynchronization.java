package com.zenvenix;

/**
 * BasicChangeSynchronization is a class which subclasses
 * can use to only override the methods it is interested in.
 * All of the existing methods have no-op implementations.
 * 
  */

public class BasicChangeSynchronization 
    extends BasicTransactionSynchronization  
    implements ChangeSynchronization {

    /**
     * Empty bodies let a subclass override only the change hooks it needs.
     */
    public void afterCreated(Object obj) {}
    public void afterUpdated(Object obj) {}
    public void beforeDestroyed(Object obj) {}
}
