package com.zenvenix;

/**
 * A <code>TransactionException</code> is thrown for errors involving a
 * transaction.
 * 
 */
public class TransactionException extends ObjectStoreException
{
    /**
     * Base for transaction errors, including AbortException.
     */
    public TransactionException(String s) {super(s);}
}
