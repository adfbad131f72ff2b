package com.zenvenix.tools.dbdump.workitem;

/**
 * This class is the abstract anscestor of all work item objects.
 * To add work to a WorkerThread, extend this class, implementing
 * the execute method.
 */
public
abstract
class WorkItem
{
	/** used to help identify what work an item will do */
	String name;

	/** use during waitForCompletion */
	boolean waiting = false;
	/**
	 * Set by the worker thread once execute returns or throws. waiting tells the worker to notify
	 * whoever is blocked on this item.
	 */
	boolean done = false;

	// ----------------------------------------------------------------------------------

	/**
	 * construct with the name of the work item
	 */
	public
	WorkItem(String name)
	{
		this.name = name;
	}

	// ----------------------------------------------------------------------------------

	/**
	 * This is the single method code run by an extending class to do some work
	 */
	public abstract void execute() throws Exception;
}
