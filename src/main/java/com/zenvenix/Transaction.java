package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * A transaction of the current session. Persistent objects are read and written only inside a
 * transaction; commit writes the changes to the database, abort discards them.
 *
 * <p>Types: 7 update, 6 read-only, 4 update without waiting for a lock, 5 read-only without
 * waiting for a lock.
 */
public abstract class Transaction
{
    /**
     * Starts a transaction of the given type in the current session.
     */
    public static Transaction begin(int type)
    {
        return ObjectManager.assureCurrent().beginTransaction(type);
    }

    /**
     * The active transaction of the current session, or null.
     */
    public static Transaction current()
    {
        Session session = currentSession();
        return session == null ? null : session.currentTransaction();
    }

    /**
     * True if the current session has an active transaction.
     */
    public static boolean inTransaction()
    {
        Session session = currentSession();
        return session != null && session.inTransaction();
    }

    private static Session currentSession()
    {
        Session session = Session.getCurrent();
        return session == null ? Session.getGlobal() : session;
    }

    /**
     * Writes the changes made in this transaction and ends it.
     */
    public abstract void commit();

    /**
     * Commits; retainMode says what becomes of the objects held afterwards. Every mode leaves
     * them to be read again by the next transaction.
     */
    public abstract void commit(int retainMode);

    /**
     * Discards the changes made in this transaction and ends it.
     */
    public abstract void abort();

    /**
     * True until the transaction commits or aborts.
     */
    public abstract boolean isActive();

    /**
     * True if the transaction ended by abort.
     */
    public abstract boolean isAborted();

    public abstract int getType();
}
