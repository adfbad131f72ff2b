package com.zenvenix.imp.sonic;

import com.zenvenix.DatabaseLockedException;
import com.zenvenix.FatalInternalException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Some primitive locking functionality for accessing {@link com.zenvenix.imp.sonic.Database} objects in exclusive mode.
 * This class maintains a registry of object managers,
 * that are currently using one or another database in exclusive mode.
 *
 */

public class Lock
{
private LockRegistry m_registry = null;
private String  m_dbName;

Lock (String dbName)
    {
    m_dbName = dbName;
    m_registry = new LockRegistry();
    }

void lock (Object om, boolean forWrite, boolean noWait)
{
    if (!m_registry.addOM (om, forWrite, noWait))
	{
    throw new DatabaseLockedException(m_dbName);
	}
}

boolean hasLock (Object om)
	{
    return m_registry.hasLock(om);
	}

void unlock (Object om)
	{
	m_registry.removeOM (om);
	}

/**
 * A lock with many readers or one writer. New requests queue behind any waiter, so waiting writers
 * are not starved.
 */
class LockRegistry
{

private class Waiter
{
boolean forWrite;
Object  session;
public String toString () { return session.toString()+"("+(forWrite? "write":"read")+")"; }
}

private boolean forWrite = false;
private Hashtable lockers = new Hashtable(1);
private Vector    waiters = new Vector (1);

synchronized boolean addOM (Object session, boolean forWrite, boolean noWait)
    {
    // A holder asking again keeps its hold when that hold covers the request, or when it is the
    // only holder. To write beside other holders it lets go and queues like any other request.
    if (lockers.get(session) != null)
	{
	if (this.forWrite || !forWrite || lockers.size() == 1)
	    { this.forWrite = this.forWrite || forWrite; return true; }
	if (noWait) return false;
	removeOM (session);
	}
    // A request must wait if anyone is queued, or if the lock is held and either the holder or the
    // request is for writing.
    if (waiters.size () > 0 || (0 < lockers.size() && (this.forWrite || forWrite)))
	{
	// With noWait, the caller gets false, and lock() turns that into DatabaseLockedException.
	if (noWait) return false;
	waitForLock (session, forWrite);
	}
    this.forWrite = forWrite;
    if (session == null)
	{
	throw new FatalInternalException("session is null when locking");
	}
    // A session that already holds the lock is not added again, so one removeOM call releases it.
    if (lockers.get(session) == null)
	{ lockers.put(session, new Boolean(true)); }
    return true;
    }

/**
 * Callers must hold this object's monitor, because wait() releases it. Interrupts are ignored, and
 * waiting continues until removeOM grants the lock.
 */
private void waitForLock (Object session, boolean forWrite)
    {
    Waiter w = new Waiter();
    w.forWrite = forWrite;
    w.session = session;
    waiters.addElement (w);
    // removeOM grants the lock by adding the session to the lockers.
    while (lockers.get (session) == null)
	try { wait (); }
	catch (InterruptedException ie) {}
    }

synchronized void removeOM (Object session)
    {
    lockers.remove (session);
    // Waiters are granted the lock only when the last holder leaves.
    if (0 < lockers.size ()) return;
    forWrite = false;
    boolean wokeup = false;
    try
	{
	// Grant the lock to the leading readers, or to a single leading writer.
	Waiter w;
	while (0 < waiters.size() && !forWrite)
	    {
	    w = (Waiter)waiters.elementAt(0);
	    // Queued readers are admitted in order until a writer is reached. A writer is admitted
	    // only when it is first in the queue, and it then stops the loop.
	    if (w.forWrite && wokeup) break;
	    waiters.removeElementAt (0);
	    lockers.put (w.session, new Boolean(true));
	    wokeup = true;
	    if (w.forWrite) forWrite = true;
	    }
	}
    finally { notifyAll (); }
    }
    
boolean hasLock (Object session)
	{
	return (lockers.get(session) != null);
	}
}
}
