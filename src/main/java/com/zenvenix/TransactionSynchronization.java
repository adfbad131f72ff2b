package com.zenvenix;

/**
 * This interface provides hooks that a session calls at the
 * boundaries of its transactions.
 * 
 * @see Session#addTransactionSynchronization(TransactionSynchronization)
 * @see BasicTransactionSynchronization
 */

public interface TransactionSynchronization
{

    /**
     * The hook invoked after a transaction has begun.
     * 
     */
     void afterBegin();

    /**
     * The hook invoked before a transaction commits.
     * 
     */
     void beforeCompletion();

    /**
     * The hook invoked after a transaction has ended; success is true
     * after a commit and false after an abort.
     * 
     */
     void afterCompletion(boolean success);

}
