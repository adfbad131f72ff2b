package com.zenvenix;

/**
 * A <code>TransactionInProgressException</code> is thrown when an
 * operation is not allowed while a transaction is in progress.
 * 
 */
public final class TransactionInProgressException extends TransactionException
{
    public TransactionInProgressException(String s) {super(s);}
}
