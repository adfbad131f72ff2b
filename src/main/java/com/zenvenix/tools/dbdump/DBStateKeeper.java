package com.zenvenix.tools.dbdump;

import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.tools.dbdump.workitem.WorkItem;
import com.zenvenix.tools.dbdump.workitem.WorkerThread;
import com.zenvenix.util.OSTreeMap;
import com.zenvenix.util.OSTreeMapLong;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Keeps copy state in a separate ObjectStore database. 
 *
 */
public class DBStateKeeper implements StateKeeper {
	/**
	 * All state-database work runs as work items on this one thread. retreiveState reads its
	 * result right after queuing with true, so that flag must make the call wait until the item
	 * has run.
	 */
	WorkerThread stateThread;
	// keeps track of traversal state in a temporary db
	DBCtx stateCtx;
	String path;
	OSTreeMap dbstate;
	Map transientObjs;

	CopyActor copier;

	DBStateKeeper (String aPath, CopyActor aCopier) {
		path = aPath;
		copier = aCopier;
	}


	public void init() {
		transientObjs = new HashMap();
		stateThread = new WorkerThread();
		stateThread.start();
		File stateFile = new File(path, "state.odb");
		stateCtx = new DBCtx(stateFile.getAbsolutePath());

		stateThread.addWorkItem(new WorkItem("create state db") {
			public void execute() {
				stateCtx.create();
				stateCtx.createTxn();
				// The map is created, rooted and committed, then re-read from the root so dbstate
				// refers to the committed root object.
				dbstate = new OSTreeMapLong(stateCtx.m_db);
				stateCtx.m_db.createRoot("state", dbstate);
				stateCtx.commit(1);
				dbstate = (OSTreeMap)stateCtx.getRoot("state");				
			}
		}, true);
	}

	public void recordNewState(final Object id, final Object data, final Object defaultState, final boolean replaceState) {
		//		 keep track of what we've touched
		stateThread.addWorkItem(new WorkItem("add state") {
			public void execute() {

				Object toadd = defaultState;
				boolean addToState = true;

				if (data != null) {

					CopiedObjectInfo info = (CopiedObjectInfo)data;

					// A copyLocation of -1 means the copy has no location yet. Such info is held
					// in memory until a flush gives it one and is not written to dbstate here.
					if (info.copyLocation == -1) {
						transientObjs.put(id, info);
						addToState = false;
						copier.printVerbose(" stashing transient:" + id);
					}
					else {
						// the reference to the real thing is the copy 
						// location.  If it's still transient, defer
						// adding the state until the flush.
						toadd = new Long (info.copyLocation);
					}

				}

				// An existing entry is kept unless replaceState is set. A stored null counts as
				// absent.
				if (dbstate.get(id) == null || replaceState) {

					if (addToState) {
						dbstate.put(id, toadd );	
					}
				}

			}
		}, false);

	}

	public Object retreiveState(final Object id) {
		final List result = new ArrayList();
		stateThread.addWorkItem(new WorkItem("get state" ) {
			public void execute() {

				// A transient entry stays until flush moves it to dbstate, so every lookup in the
				// chunk finds it.
				Object theResult = transientObjs.get(id);

				if (theResult == null) {
					theResult = dbstate.get(id);

					if (theResult instanceof Long) {
						// it'll be an "id"ish long if it's not real info
						// go get the info
						ObjectStore.deepFetch(theResult);
						// dbstate stores only the copy location, so the info is rebuilt from the
						// id, which must be a Long, and that location.
						theResult = new CopiedObjectInfo(((Long)id).longValue(), ((Long)theResult).longValue());
					}
				}
				else {
					copier.printVerbose(" returning transient:" + id +" copy:" + ((CopiedObjectInfo )theResult).copyLocation);
				}

				result.add(theResult);
			}
		}, true);

		return result.get(0);
	}

	public void done() {
		stateThread.addWorkItem(new WorkItem("cleanup state" ) {
			public void execute() {
				stateCtx.cleanup(false);
				stateCtx.deleteDatabase();
			}
		}, true);

		try {
			stateThread.done();
		}
		catch (InterruptedException e) {
			// ignored
		}

	}

	public void flush(Collection incompleteArrays) {
		stateThread.addWorkItem(new WorkItem("flush" ) {
			public void execute() {
				// The commit runs first, then the root is re-read so dbstate belongs to the new
				// transaction.
				stateCtx.commit();

				dbstate = (OSTreeMap)stateCtx.getRoot("state");


				Iterator it = transientObjs.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry ent = (Map.Entry)it.next();

					final CopiedObjectInfo copiedStuff = (CopiedObjectInfo)ent.getValue();
					// Only entries that have gained a location move to dbstate. The rest wait for
					// a later flush.
					if (copiedStuff.copyLocation != -1) {
						Long key = (Long)ent.getKey();
						Long l = new Long(copiedStuff.copyLocation);
						dbstate.put(key, l);
						it.remove();

						copier.printVerbose("removed transient:" +  key +" copy:" +copiedStuff.copyLocation);	
					}
				}

				//avoid concurrent modification exceptions
				Map tempMap = new HashMap();
				tempMap.putAll(transientObjs);
				transientObjs = tempMap;
			}
		}, true);

	}

	public void cleanup() {

		// end our session on this thread
		Session.leave();
		stateCtx.m_sess.join();
		stateCtx.m_txn.abort();
		stateCtx.m_db.destroy();
	}
}
