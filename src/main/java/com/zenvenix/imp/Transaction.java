/*
 * Runs the session side of one transaction against its ObjectManager. begin makes it current
 * through om.tx. commit flushes om and hands storage to serverCommit, and abort hands it to
 * serverAbort; both finish in end, which clears active and notifies om. The engine subclass
 * supplies the server hooks. A transaction must be begun before commit or abort, and either one on
 * an ended transaction throws NoTransactionInProgressException.
 */
package com.zenvenix.imp;

import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.TransactionInProgressException;

/**
 * The session side of a transaction: it keeps the state, runs the flush and the callbacks, and
 * leaves the work on storage to the engine's server hooks.
 */
public abstract class Transaction extends com.zenvenix.Transaction
{
    /**
     * The transaction type given to begin.
     */
    public int type;

    protected ObjectManager om;

    private boolean active;
    private boolean aborted;

    protected Transaction(int type, ObjectManager om)
    {
        this.type = type;
        this.om = om;
    }

    /**
     * Starts the transaction. It is made current before serverAfterBegin, which reads the
     * database header inside it.
     */
    void begin()
    {
        serverBegin();
        // Set before serverAfterBegin, so that the abort in the catch below passes assureActive
        // and undoes serverBegin instead of throwing.
        active = true;
        om.tx = this;
        try {
            serverAfterBegin();
        } catch (RuntimeException e) {
            abort();
            throw e;
        }
        // Reached only when serverAfterBegin succeeded; a failed begin leaves the transaction
        // aborted and rethrows.
        om.afterBegin();
    }

    public void commit()
    {
        commit(0);
    }

    public void commit(int retainMode)
    {
        synchronized (om.checkCurrent()) {
            assureActive("commit");
            om.beforeCompletion();
            try {
                // om.flush runs before serverCommit, so the engine commits what the flush wrote.
                om.flush();
                serverCommit(true);
            } catch (RuntimeException e) {
                // If the failure already ended the transaction, abort would throw
                // NoTransactionInProgressException and hide e, so it is called only while still
                // active.
                if (active)
                    abort();
                throw e;
            }
            end(true);
        }
    }

    public void abort()
    {
        synchronized (om) {
            assureActive("abort");
            try {
                serverAbort();
            } finally {
                // end runs even when serverAbort throws, so an abort attempt never leaves the
                // transaction active.
                end(false);
            }
        }
    }

    private void assureActive(String op)
    {
        if (!active)
            throw new NoTransactionInProgressException("Attempt to " + op + " a transaction that is not active.");
    }

    private void end(boolean committed)
    {
        // State is cleared before om is told, so endTransaction and afterCompletion see this
        // transaction as inactive and, on abort, as aborted.
        active = false;
        aborted = !committed;
        om.endTransaction(committed);
        om.afterCompletion(committed);
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    public int getType()
    {
        return type;
    }

    static void assureNoTransaction()
    {
        if (inTransaction())
            throw new TransactionInProgressException("Attempt to perform an operation that requires no transaction with a transaction in progress.");
    }

    static void assureTransaction()
    {
        if (!inTransaction())
            throw new NoTransactionInProgressException("Attempt to perform an operation that requires a transaction without a transaction in progress.");
    }

    public abstract void serverBegin();
    public abstract void serverAfterBegin();
    public abstract boolean serverPrepare();
    public abstract void serverCommit(boolean prepared);
    public abstract void serverAbort();
    public abstract void serverCheckpoint();
    public abstract void serverAfterCheckpoint();
    public abstract boolean serverHasLockContention();
    public abstract long getCurrentTransactionId();
}
