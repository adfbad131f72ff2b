package com.zenvenix;

/**
 * An <code>AbortException</code> is thrown when a
 * transaction or part of a transaction should be aborted.
 * Constructing one aborts the current transaction, if there is one.
 */

public class AbortException extends TransactionException
{
    private Exception originalException;

    /**
     * The transaction is aborted inside this(s) before the cause is stored, so the cause is only
     * kept for getOriginalException().
     */
    public AbortException (String s, Exception e) {
        this(s);
        originalException = e;
    }

    public AbortException(String s)
    {
        super(s);
        // Outside a transaction this only builds the exception and nothing is aborted.
        if (Transaction.inTransaction ())
        {
            try
            {
                Transaction.current ().abort ();
            }
            catch (Exception e)
            {
                // If the abort fails, a FatalInternalException carrying both messages is thrown
                // from the constructor instead of this exception.
                throw new FatalInternalException(s +
                    "\nGot the following exception while attempting to abort:\n"
                    + e.getMessage () );
            }
        }
    }

    
    /**
     * Returns the exception that caused this abort, if one was given
     * when this exception was constructed.
     * Otherwise, return <code>null</code>.
     * 
     * @see com.zenvenix.TransactionSynchronization#afterCompletion(boolean)
     */
    public Exception getOriginalException() {
        return originalException;
    }
}
