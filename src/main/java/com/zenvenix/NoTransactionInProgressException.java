package com.zenvenix;

/**
 * A <code>NoTransactionInProgressException</code> is thrown when an
 * operation needs a transaction but none is in progress.
 * 
 */
public final class NoTransactionInProgressException extends TransactionException
{
    public NoTransactionInProgressException() {
        super("There is no transaction in progress.");
    }

    public NoTransactionInProgressException(String s) {super(s);}
}
