package com.zenvenix;

/**
 * BasicTransactionSynchronization is a class which subclasses
 * can use to only override the methods it is interested in.
 * All of the existing methods have no-op implementations. 
 * @see TransactionSynchronization
 *  
 */
public class BasicTransactionSynchronization 
    implements TransactionSynchronization {

    /**
     * Each hook does nothing, so an unextended instance has no effect on transactions.
     */
    public void afterBegin() {}
    public void beforeCompletion() {}
    public void afterCompletion(boolean success) {}

}
