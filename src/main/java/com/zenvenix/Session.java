package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A session is a context for manipulating persistent objects in
 * a database. A thread works in a session after joining it with
 * {@link com.zenvenix.Session#join()} and stops doing so with
 * {@link com.zenvenix.Session#leave()}.
 * <P>
 * A session may be created using
 * {@link com.zenvenix.Session#create(String, Properties)} or
 * {@link com.zenvenix.Session#create(String, Properties, String)}.
 * <p>
 * A global session can be used by any thread in the application. No other
 * session may be active while a global session exists. A global session
 * can be created with the static method:
 * <p>
 * <code>Session session = Session.createGlobal(String name, Properties props)</code>
 * <p>
 * and obtained with {@link com.zenvenix.Session#getGlobal()}, which returns null
 * once the global session has been terminated.
 */
public abstract class Session {
	private String name; /**
	                      * The name assigned to this session instance. If the
	                      * user does not provide the value it is
	                      * automatically generated.
	                      */
	private boolean isActive = true; /**
		* True when and only when this session is active.
		*/

	private boolean beingTerminated = false; /**
		* True when and only when this session is in the process of being
		* terminated, or has been terminated.
		*/

	private boolean isTerminatedFatal = false; /**
		* True when and only when this session was fatally terminated. Used to
		* improve the error messages generated when a session is
		* inappropriately touched.
		*/

	private boolean makeGlobal; /**
	                             * True when and only when this session is
	                             * global, i.e. it was created using
	                             * createGlobal.
	                             */

	private int nThreads = 0; /**
	                           * The number of threads that this session knows
	                           * are using it. A count of the threads using a
	                           * session is kept so that the session may be
	                           * automatically terminated when it is no longer
	                           * used.
	                           */

	private static ObjectManager globalSession = null; /**
	                                              * The global session
	                                              * instance, or null when no
	                                              * session is in global mode.
	                                              */

	private static Hashtable table = new Hashtable(3); /**
			 * The table used to keep track of the session that is
			 * used by a particular thread.
			 */

	private static Vector activeSessions = new Vector(); /**
		* Vector containing all of the active sessions, including a
		* global session.
		*/

	/**
	 * The expected number of sessions that should be created in a process.
	 */
	protected static int numExpectedSessions = 1;

	/**
	 * Set to true once a session has been registered.
	 */
	protected static boolean sessionCreated = false;

	private static int nameCounter = 0; /**
			 * Counter used to generate session names when the user
			 * does not assign one explicitly.
			 */

	/**
	 * Create a session associated with a local configuration.
	 * Note: If a global session is already active, this method
	 * will throw an exception.
	 */
	public static Session create(String name, Properties props) {
		// The table lock is held across the whole construction, so no other create can change the
		// active sessions while the Session constructor checks them. Monitors are reentrant, so
		// the constructor's own lock on table does not block.
		synchronized (table) {
			return new ObjectManager(name, props, null, false);
		}
	}

	/**
	 * Create a session associate with a remote configuration server.
	 * Note: If a global session is already active, this method
	 * will throw an exception.
	 */
	public static Session create(String name, Properties props,
	    String remoteServerName) {
		synchronized (table) {
			return new ObjectManager(name, props, remoteServerName, false);
		}
	}

	/**
	 * Create a global session. This session is meant to be used across
	 * threads, and no other session may exist while the global session
	 * exists.
	 * Note: If a global session is already active or if any other
	 * session is active, this method will throw an exception.
	 */
	public static Session createGlobal(String name, Properties props) {
		synchronized (table) {
			// Passing true makes the constructor reject this call while any session, global or
			// not, is active.
			return new ObjectManager(name, props, null, true);
		}
	}

	/**
	 * Terminate this session and clean up all of the in-JVM state
	 * associated with it. No new threads may join this session, and all
	 * threads associated with this session will automatically disassociate
	 * with it.
	 */
	public void terminate() {
		// A non-fatal termination makes later assureActive messages end with "." instead of the
		// fatal-exception text.
		terminate(false);
	}

	/**
	 * Join this session in the calling thread. A thread may only be connected
	 * to one session at a time.
	 */
	public void join() {
		joinInternal();
	}

	/**
	 * Leave the current session in this thread. This method has no effect if
	 * the calling thread is not currently connected to any session.
	 */
	public static void leave() {
		final Thread currentThread = Thread.currentThread();
		Session current;

		// ofThreadInternal does not check isActive, so a thread still mapped to a terminated
		// session is unmapped here too.
		current = ofThreadInternal(currentThread);
		if (current != null) {
			current.removeThreadInternal(currentThread);
		}
	}

	/**
	 * Return the current transaction associated with this thread/session.
	 * @return The current transaction or null if no transaction is active.
	 */
	public abstract Transaction currentTransaction();

	/**
	 * Return true if the current transaction is active.
	 * @return <code>true</code> if there is a current transaction.
	 */

	public abstract boolean inTransaction();

	/**
	 * Get the global session.
	 * @return The global session or null if no active global session exists.
	 */
	public static Session getGlobal() {
		synchronized (table) {
			if (globalSession != null && globalSession.isActive()) {
				return globalSession;
			} else {
				return null;
			}
		}
	}

	/**
	 * Return the active state of the session.
	 * @return False when and only when the session is not active.
	 */
	public final boolean isActive() {
		return isActive;
	}

	/**
	 * Return an enumeration containing all of the active sessions.
	 */
	public static Enumeration activeSessions() {
		synchronized (table) {
			// The clone is taken under the lock, so the enumeration is a snapshot that later
			// creations or terminations do not change.
			return ((Vector) activeSessions.clone()).elements();
		}
	}

	public abstract Segment segmentOfpreFlushContentsObject();

	/**
	 * Return the active sessions.
	 *
	 * @return null when there is no active session, the session itself
	 * when exactly one session is active, otherwise an array containing
	 * all of the active sessions.
	 */
	private static Object activeSessionsInternal() {
		// With one session the session itself is returned, so no array is allocated. Callers must
		// test instanceof. For 0, 1 or 3 sessions the result is null, the session, or an array of
		// length 3.
		ObjectManager[] result;
		synchronized (table) {
			switch (activeSessions.size()) {
				case 0:
					return null;
				case 1:
					return activeSessions.elementAt(0);
				default:
					result = new ObjectManager[activeSessions.size()];
					// The copy is made under the lock, so the array is a consistent snapshot.
					activeSessions.copyInto(result);
					break;
			}
		}
		return result;
	}

	/**
	 * Return the active session associated with the calling thread, or null.
	 */
	public static Session getCurrent() {
		return ofThread(Thread.currentThread());
	}

	/**
	 * Return the active session associated with the given thread, or null.
	 */
	public static Session ofThread(Thread thread) {
		if (thread == null) {
			Utilities.throwNullArgumentException("Session", "ofThread", "thread");
		}
		ObjectManager current = ofThreadInternal(thread);
		if (current != null && current.isActive()) {
			return current;
		}
		return null;
	}

	/**
	 * Given an object get the Session associated with it.
	 * @param obj the object whose session will be returned.
	 * @return the associated Session.
	 */
	public static Session of(Object obj) {
		if (obj == null) {
			return null;
		}
		// For IPersistent objects get the session from the object
		// reference directly.
		if (obj instanceof IPersistent) {
			ObjectReference ref = ((IPersistent)obj).ODIgetRef();
			if (ref == null) {
				return null;
			}
			// A destroyed or stale reference has no session.
			if (ObjRefUtils.isDestroyed(ref) || ObjRefUtils.isStale(ref)) {
				return null;
			}
			return ref.getPlacement().getSession();
		} else {
			// Otherwise ask each active session whether the object is persistent in it.
			Object found = activeSessionsInternal();
			if (found != null) {
				// The first session that claims the object decides the answer. If the object is
				// destroyed there, null is returned without asking the other sessions.
				if (found instanceof Session) {
					ObjectManager sv = (ObjectManager)found;
					if (sv.isPersistentThisSession(obj)) {
						return sv.isObjectDestroyed(obj) ? null : sv;
					}
				} else {
					Session[] sessions = (Session[])found;
					for (int i = 0; i < sessions.length; i++) {
						ObjectManager currentsv = (ObjectManager)sessions[i];
						if (currentsv.isPersistentThisSession(obj)) {
							return currentsv.isObjectDestroyed(obj) ? null : currentsv;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Return the runtime counters for this session.
	 * @param resetAfterCompute if specified the counters will be reset after
	 * they are queried.
	 * @return a Properties containing the counter information.
	 */
	public abstract Properties getCounters(boolean resetAfterCompute);

	/**
	 *  Constructor used by subclasses. Fails if a global session is active,
	 *  or if a global session is requested while other sessions are active.
	 */
	protected Session(String theName, boolean makeProcessGlobal) {
		// Both failures are thrown before registerSession, so a rejected session never appears in
		// activeSessions or as the global session.
		synchronized (table) {
			// Save the state of this session.
			name = theName;
			makeGlobal = makeProcessGlobal;

			// Fail if a global session is already active.
			if (globalSession != null && globalSession.isActive()) {
				throw new ObjectStoreException(
				    "Attempt to create a session while there is an existing global session.");
			}

			// Complain, listing the names of the active sessions, if this session is to be made global and there
			// are already active sessions.
			int activeSize = activeSessions.size();

			// Each active name goes on its own line. For sessions "A" and "B" the message ends
			// with "exist: \nA\nB\n".
			if (makeGlobal && activeSize != 0) {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < activeSize; i++) {
					buf.append(((Session)activeSessions.elementAt(i)).getName());
					buf.append("\n");
				}

				throw new ObjectStoreException(
				    "Attempt to create a global session while the following active sessions exist: "
				    + "\n" + buf.toString());
			}
		}
	}


	/**
	 * Register this as an active session and possibly placing it in
	 * global status.  This must be called by subclasses.
	 */
	protected void registerSession() {
		// Generated names count up from 1: the first unnamed session is "Session1", the next
		// "Session2".
		if (name == null) {
			// Create name based on a counter.
			name = "Session" + (++nameCounter);
		}

		// Add this session to the active sessions.
		synchronized (table) {
			activeSessions.addElement(this);

			// Becoming global drops every thread-to-session mapping. Threads then reach this
			// session through lookupGlobal, which assureCurrent calls for unmapped threads.
			if (makeGlobal) {
				// Set global session.
				globalSession = (ObjectManager)this;
				// Forget all existing thread to session mappings.
				table.clear();
			} else {
				// Registering a non-global session clears any global reference.
				globalSession = null;
			}
		}
		// This is set outside the lock and never cleared here.
		sessionCreated = true;
	}

	/**
	 * Implementation of Object.toString appropriate for sessions.
	 * @return the string representation of the object.
	 */
	public String toString() {
		// The name is null until registerSession assigns one.
		return getClass().getName() + "(" + name + ")@"
		    + Integer.toHexString(hashCode());
	}

	/**
	 * Implementation of terminate but allows setting the terminatedFatal
	 * state.
	 * @param terminatedFatal indicates that this session was terminated
	 * fatally.
	 */
	protected synchronized void terminate(boolean terminatedFatal) {
		// Any later call returns here, including a re-entrant call from this thread during the
		// abort or terminateInternal. The flag is never reset, so a session is terminated only
		// once.
		if (beingTerminated) {
			// Re-entrant call to terminate.
			return;
		}
		beingTerminated = true;

		// Check the system property that controls dumping the counters when the session terminates.
		if (Boolean.valueOf(((ObjectManager)this).getProperty(
		        "com.zenvenix.printCounters"
		    )).booleanValue()) {
			// Counters are read without being reset.
			Properties props = getCounters(false);
			props.list(System.err);
		}

		// Exceptions thrown while aborting the transaction are saved here and processed after the session
		// has been cleared out.
		Exception deferredException = null;

		// Abort an open transaction automatically unless the product kind is 3.
		if (((ObjectManager)this).product != 3) {
			// The abort runs while the session is still marked active. Its exception is held
			// rather than thrown, so the session is still deactivated, unregistered and cleaned
			// up.
			try {
				abortTransactionInTerminate();
			} catch (Exception e) {
				deferredException = e;
			}
		}

		synchronized (table) {
			// Mark this session as no longer being active.
			isActive = false;
			this.isTerminatedFatal = terminatedFatal;
			// Zeroing the count here keeps later removeThreadInternal calls, which skip the
			// decrement once inactive, from driving it negative. Thread mappings to this session
			// are left in the table.
			nThreads = 0;
			// Remove the this as active session.
			activeSessions.removeElement(this);
			// Clear the global flag for this session.
			if (this == globalSession) {
				// Clearing the global reference lets new sessions be created again.
				globalSession = null;
			}
		}

		// Do final clean up.
		terminateInternal();

		// Examine the deferred exception here. The test harness exception is rethrown as is, anything else
		// is reported as a fatal internal exception.
		if (deferredException != null) {
			// The class is matched by name, not by instanceof. Any other exception is wrapped,
			// with its text in the message.
			if (deferredException.getClass().getName().equals(
			        "com.zenvenix.test.ObjectStore.DebugException")) {
				throw (RuntimeException)deferredException;
			} else {
				throw new FatalInternalException("Exception occurred while aborting transaction " + deferredException);
			}
		}
	}

	/**
	 * Join the calling thread to the session associated with the
	 * given thread.
	 */
	protected static boolean maybeJoinInternal(Thread targetThread) {
		if (targetThread == null) {
			Utilities.throwNullArgumentException("ObjectManager",
			    "initialize", "targetThread");
		}
		final ObjectManager current = ofThreadInternal(targetThread);
		if (current != null) {
			// This returns false if the calling thread had already joined that session, true if it
			// was newly joined.
			return current.joinInternal();
		}
		// The target thread has no session. Mention whether it is the current thread in the message.
		if (Thread.currentThread() == targetThread) {
			throw new NoSessionException(
			    "Attempt to join the session associated with the current thread (" + targetThread + ") but the current thread is not associated with a session.");
		} else {
			throw new NoSessionException(
			    "Attempt to join the session of a thread (" + targetThread + ") that is not associated with a session.");
		}
	}

	/**
	 * Leave this session in the calling thread and terminate it when
	 * requested or when no threads use it any more.
	 */
	protected synchronized void leaveAndMaybeTerminate(boolean terminating) {
		// The thread is removed before the count is tested, so the last thread to leave terminates
		// the session. For example, a count of 1 drops to 0 and terminate runs.
		removeThreadInternal(Thread.currentThread());
		if (terminating || nThreads == 0) {
			terminate();
		}
	}

	/**
	 * Validate that the current thread is associated with a session. The
	 * current session (or global session) is returned.
	 */
	protected static ObjectManager assureCurrent() {
		// Get the current object manager or attempt to join the global object manager if the current thread is
		// associated to no object manager.
		ObjectManager current = ofThreadInternal(Thread.currentThread());
		// A mapped session must still be active. An unmapped thread falls back to joining the
		// global session, if one exists.
		if (current != null) {
			current.assureActive("perform an operation in");
		} else {
			// Attempt to switch to a global session if one exists.
			current = lookupGlobal();
			if (current == null) {
				throw new NoSessionException(
				    "Attempt to perform an operation from a thread (" + Thread.currentThread() + ") that is not associated with a session.");
			}
		}
		return current;
	}

	/**
	 * Get the global session if one exists, and if so join it in the
	 * calling thread.
	 */
	public static ObjectManager lookupGlobal() {
		// Find any global session without synchronizing on it in order to prevent deadlocks.  Then safely join
		// it using the appropriate synchronization.
		Session global = getGlobal();
		if (global != null) {
			// Lock out any other access to this session at this point.  Check again that it is still the
			// global session after obtaining the lock.
			synchronized (global) {
				synchronized (table) {
					// The global session may have been terminated or replaced between getGlobal
					// and acquiring the locks, so it is joined only if it is still the current
					// global session.
					if (global == getGlobal()) {
						global.join();
						return globalSession;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Assure that this session is active for purposes of a specific action.
	 * If this session is not active then throw a NoSessionException
	 * describing the attempted operation.
	 */
	public void assureActive(String action) {
		if (!isActive) {
			throw new NoSessionException("Attempt to " + action
				 + " session " + name
				 + ", which was terminated"
				 + (isTerminatedFatal ? " by a fatal exception." : "."));
		}
	}

	/**
	 * Do the work to actually terminate the session.
	 */
	protected abstract void terminateInternal();

	/**
	 * Look-up the ObjectManger associated with a specific thread.
	 */
	private static ObjectManager ofThreadInternal(Thread thread) {
		// The returned session may be inactive; callers that need an active one check isActive. A
		// dead thread other than the caller has its mapping removed lazily on lookup.
		final Session s = (Session)table.get(thread);

		// If a thread other than the current one is no longer alive,
		// forget its thread/session mapping.
		if (!thread.isAlive() && thread != Thread.currentThread()) {
			if (s != null) {
				// This will clean up the thread table as needed.
				s.removeThreadInternal(thread);
			}
			return null;
		}
		return (ObjectManager)s;
	}

	/**
	 * Join the calling thread to this session.
	 * @return false if the thread had already joined this session.
	 */
	protected synchronized boolean joinInternal() {
		// Verify session is alive.  If not alive an exception is thrown here.
		assureActive("join");

		final Thread thisThread = Thread.currentThread();
		// ofThread treats a mapping to an inactive session as none, so a thread left mapped to a
		// terminated session may join this one, replacing the mapping.
		Session current = ofThread(thisThread);
		if (current == this) {
			// Already joined so just return.
			return false;
		}
		if (current == null) {
			// Join this session.
			((ObjectManager)this).sv.join();

			table.put(thisThread, this);
			// Each new join adds one; removeThreadInternal takes one off while the session is
			// active.
			nThreads++;
			return true;
		}
		// The thread is already associated with another session.
		throw new WrongSessionException("Attempt to join session "
		    + name + ", but the calling thread ("
		    + thisThread + ") is already associated with session "
		    + current.getName() + ".");
	}

	/**
	 * Remove the thread from our list of threads.
	 */
	private synchronized void removeThreadInternal(Thread thread) {
		synchronized (table) {
			((ObjectManager)this).sv.leave();

			// Only a mapping owned by this session is removed; a mapping to another session is
			// kept.
			if (table.get(thread) == this) {
				table.remove(thread);
				// Only account for this thread if the session is still open. If the session was terminated, then
				// nThreads was already zeroed.
				if (isActive) {
					nThreads--;
				}
			}
		}
	}

	protected abstract void abortTransactionInTerminate();

	/**
	 * Map to the local object with the same identity as the object in
	 * another database.
	 *
	 * @param obj an object from another database.
	 * @return a corresponding object from the current database.
	 */
	public IPersistent remapObject(IPersistent obj) {
		ObjectManager sv = (ObjectManager)this;
		return sv.remapObjectInternal(obj);
	}

	/**
	 * Get the properties associated with this session.
	 * @return Properties containing the session properties.
	 */
	public abstract Properties getSessionProperties();

	/**
	 * Get a property associated with this session.
	 * @param property name of the session property to be queried.
	 * @return value of session property
	 */
	public abstract String getSessionProperty(String property);

	/**
	 * Add a transaction synchronization handler.
	 */
	public abstract void addTransactionSynchronization(
	    TransactionSynchronization ts);

	/**
	 * Remove a transaction synchronization handler
	 */
	public abstract void removeTransactionSynchronization(
	    TransactionSynchronization ts);

	/**
	 * Get the size of database pages in bytes.
	 */
	public static int getPageSize() {
		// This throws NoSessionException unless the calling thread has a session or a global
		// session exists.
		final ObjectManager om = Session.assureCurrent();
		return om.sv.getPageSize();
	}

	/**
	 * Return the name of this session.
	 * @return the name of the session.
	 */
	public final String getName() {
		return name;
	}
}
