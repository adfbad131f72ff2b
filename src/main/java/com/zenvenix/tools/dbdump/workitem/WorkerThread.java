package com.zenvenix.tools.dbdump.workitem;

import java.util.LinkedList;
import java.util.List;

/**
 * Instances of this class represent a thread that will loop waiting
 * for work, do the work, and then block until the next work request.
 *
 * To use, create a WorkerThread, call start() on it, create a WorkItem
 * instance and add it to the worker thread.  That addWorkItem() method
 * will also wake up a waiting thread.
 *
 * When all work has been added, call done() to stop the thread.
 */
public
class WorkerThread implements Runnable
{
	/** list of work items - use a list to implement fifo */
	List work;

	boolean waiting = false;	// is this thread waiting for work

	boolean die = false;	// set when we want to die

	private Thread myThread;
	/**
	 * Holds the most recent throwable from any item until a waiting addWorkItem call throws with
	 * it, so a failure is reported once, by the first wait that follows it.
	 */
	private Throwable lastThrown;
	/**
	 * Set by run as its last step, under this monitor. done() waits for it.
	 */
	private boolean dead;

	// ----------------------------------------------------------------------------------

	/**
	 * The only constructor
	 */
	public
	WorkerThread()
	{
		work = new LinkedList();
	}

	// ----------------------------------------------------------------------------------

	/**
	 * starts the worker thread rolling
	 */
	public
	void start()
	{
		myThread = new Thread(this);
		myThread.setDaemon(true);	// daemons will not keep the jvm up
		myThread.start();
	}

	// ----------------------------------------------------------------------------------

	/**
	 * tells this worker therad that all work has been submitted
	 */
	public
	void done() throws InterruptedException
	{
		// Waiting for an empty item runs every item queued before it. die is set before the
		// interrupt; once woken from waitForWork, the loop sees it and exits.
		addWorkItem(new WorkItem("done") {
			public void execute() {}
		}, true);
		die = true;
		synchronized(this) {
			// only within a sync block can we know that we
			// are not in the middle of a thread operation
			myThread.interrupt();

			// wait for the thread to actually die
			while(!dead) wait();
		}
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Add another work item to this thread and wake it up
	 */
	public
	void addWorkItem(WorkItem wi)
	{
		addWorkItem(wi, false);
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Add another work item to this thread and wake it up.
	 * Also wait for this work item to complete.
	 */
	public
	void addWorkItem(WorkItem wi, boolean waitForCompletion)
	{
		synchronized(this) {
			work.add(wi);

			// wake up the worker thread if waiting
			if (waiting) notify();
		}

		// wait for completion if requested
		if (waitForCompletion) {
			synchronized(wi) {
				// Set under the item's lock, as the worker sets done under that same lock. So the
				// worker either sees waiting and notifies, or has already set done and the wait
				// loop exits.
				wi.waiting = true;
				while(!wi.done) {
					// Interrupts are swallowed. The loop waits again until done is set.
					try { wi.wait(); } catch (InterruptedException ie) {};
				}
				// Checked once the item is done, also when it was done before the wait began.
				if (lastThrown != null) {
					Throwable t = lastThrown;
					lastThrown = null;
					throw new RuntimeException("workitem " + wi.name + " threw:" + t.getMessage(), t);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------

	/**
	 * all access to the list and the waiting must be synchronized
	 */
	synchronized
	void waitForWork()
	{
		waiting = true;
		try { wait(); } catch (InterruptedException e) {}
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Takes the oldest work item from the list and executes it,
	 * waiting for work while the list is empty, until done() is called.
	 */
	public
	void run()
	{
		// loop until quit issued
		while(!die) {
			WorkItem wi;
			synchronized(this) {
				if (work.size() > 0)
					wi = (WorkItem)work.remove(0);
				else {
					// Reenters this monitor, which is already held. wait releases it so
					// addWorkItem can add. continue then rechecks die and the list.
					waitForWork();
					continue;
				}
			}

			// no lock held while calling the worker method
			try 
			{
				wi.execute();
			}
			catch (Throwable e) 
			{
				// A failing item does not stop the loop, and it is still marked done below.
				lastThrown = e;
			}

			synchronized(wi) 
			{
				wi.done = true;
				if (wi.waiting) 
				{
					wi.notify();
				}
			}
		}

		// notify the owner that this thread is now dead
		synchronized(this) 
		{
			dead = true;
			notify();
		}
	}
}
