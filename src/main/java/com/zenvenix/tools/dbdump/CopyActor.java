/*
 * Copies an object graph from a source database into a target database while an object walker
 * calls the start, element, field and end callbacks. Each walked object or collection is pushed
 * onto copyStack as a CopiedObjectInfo pairing it with a new or reused copy, and the first one
 * pushed becomes the named root. Every change to the target is queued as a WorkItem on one
 * WorkerThread. Values that need their own walk are linked to their parent only when they end, in
 * processEnd. flsuhChunk commits and evicts copies to bound memory, and done finishes the copy.
 */
package com.zenvenix.tools.dbdump;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.Utilities;
import com.zenvenix.tools.dbdump.workitem.WorkItem;
import com.zenvenix.tools.dbdump.workitem.WorkerThread;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.OSDictionary;
import com.zenvenix.util.OSTreeSet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CopyActor extends BaseActor {
    /**
     * Entries created since the last chunk. flsuhChunk evicts them after its commit.
     */
    List  				copiedObjects;
    String rootName;
    WorkerThread 		targetThread;
	DBCtx 				target;
    DBCtx 				origDb;
    /**
     * maxDepth and lastDepth feed only the memory line logged by flsuhChunk.
     */
    int maxDepth;
    int lastDepth;
    /**
     * The prevState, prevObj and aux arguments of the callbacks are cast to CopiedObjectInfo
     * entries of objects copied earlier.
     */
    DBStateKeeper 	dbPastObjects;
    /**
     * Passed as the second argument of addWorkItem for element, field and end items. With true
     * they run before the walk goes on, as the root item does.
     */
    boolean forceWorkitemSync = false;

    CopyActor(DBCtx target, DBCtx origDb, LogTarget tLog,  String cacheMechanism) {
        super(tLog);
        copiedObjects = new ArrayList();
        this.target =  target;
        this.origDb = origDb;
        // The worker thread is started here and stopped in done.
        targetThread = new WorkerThread();
        targetThread.start();
        dbPastObjects = new DBStateKeeper(cacheMechanism, this);
        dbPastObjects.init();
    }

    public void setRootName(String rootName) {
            this.rootName = rootName;
    }

    /**
     * A collection with an earlier copy reuses it, so pushObject marks the entry previously copied
     * and the element callbacks skip it. Otherwise an indexed collection gets a new OSTreeSet with
     * the same indexes, and any other kind gets an empty copy from createCollectionCopy. The
     * elements are added by later callbacks.
     */
    public Object collectionStart(Object collectionObj, ObjectClassification cls, Object prevObj) {
		printVerbose("starting col "+collectionObj.getClass().getName());
 	    Object ret = null;
 	    CopiedObjectInfo prev = null;
	    if (prevObj != null) {
		prev = (CopiedObjectInfo)prevObj;
		ret = prev.copiedObj;
	    } else {
		if (collectionObj instanceof IndexedCollection) {
		    ret = addIndexes(collectionObj, ClassInfo.get(collectionObj.getClass()));
		} else {
		    ret = createCollectionCopy(collectionObj);
		}
	    }
	    return pushObject(collectionObj, ret, true, prev);
    }

    /**
     * The set is built on the worker thread inside the target database, first with the source's
     * primary element class and path, then with each secondary index and its ordered and
     * duplicates flags. arrayList carries the set out of the item and is read after addWorkItem
     * with true returns. No elements are copied here.
     */
    private Object addIndexes(final Object col, final ClassInfo ci) {
		final List arrayList = new ArrayList();
	    WorkItem item = new WorkItem("migrate collection") {
		public void execute() {
		    IndexedCollection indCol = (IndexedCollection)col;
		    IndexDescriptor primaryIndexDescriptor = indCol.getPrimaryIndexDescriptor();
		    IndexDescriptorSet idSet = indCol.getSecondaryIndexDescriptors();
		    IndexedCollection coll = new OSTreeSet(target.m_db, primaryIndexDescriptor.elementClass(), primaryIndexDescriptor.pathString());
 		    arrayList.add(coll);
			// A collection with no secondary descriptor set gets only the primary index.
			Iterator iter =  idSet != null ? idSet.iterator() : Collections.EMPTY_LIST.iterator();
			while (iter.hasNext()) {
			    IndexDescriptor id = (IndexDescriptor)iter.next();
			    coll.addIndex(id.elementClass(), id.pathString(), id.ordered(), id.duplicates());
			}
		}
	    };
	    targetThread.addWorkItem(item, true);
	    return arrayList.get(0);
    }

    public void mapElement(Object mapObj, Object key, final Object item, final int depth, boolean subFields, Object aux) {
        CopiedObjectInfo clsi = getStackTop();	
	// The elements of a reused copy are already in it, so they are skipped.
	if (clsi.previouslyCopied) return;
	// The key of a value walked next, an object or a collection with no aux, is only remembered.
	// ObjectEndWorkItem uses it when that value is pushed and ended later.
	if ((subFields || createClassifier(item).isCollection()) && aux == null) {
		clsi.currentMapKey = key;
	} else {
	    // Otherwise the entry is put now: a plain value as it is, or the reloaded copy of a value
	    // copied earlier.
	    final CopiedObjectInfo entry = (CopiedObjectInfo)aux;
	    final CopiedObjectInfo info = clsi;
	    final Object finKey = key;
	    WorkItem item1 = new WorkItem("Map element") {
		public void execute() {
		    Object itemToStore = item;
		    if (entry != null) {
			entry.loadCopiedObject(target);
			itemToStore = entry.copiedObj;
		    }
		    // An OSDictionary copy takes put through its own type; any other copy is treated as a
		    // Map.
		    if (new ObjectClassification(info.copiedObj).isDictionary) {
			((OSDictionary)info.copiedObj).put(finKey, itemToStore);
		    } else {
			((Map)info.copiedObj).put(finKey, itemToStore);
		    }
		}
	    };
	    targetThread.addWorkItem(item1);
	}
    }

    public void collectionElement(Object collectionObj,  final Object item,  int depth, boolean subFields, Object prevState) {
        updateDepth(depth);
        CopiedObjectInfo clsi = getStackTop();
	if (clsi.previouslyCopied) return;
	// A first-seen object or collection with no earlier copy is pushed on its own and added to the
	// collection in processEnd. Only the other elements are added here.
	if (!(subFields || createClassifier(item).isCollection()) || prevState != null) {
	    // For example, a String element is queued and added as it is. An object copied before has
	    // prevState set, so its copy is reloaded from the target and added without walking it
	    // again.
	    final CopiedObjectInfo entry = (CopiedObjectInfo)prevState;
	    final CopiedObjectInfo info = clsi;
	    WorkItem elementItem = new WorkItem("Colleciton element") {
		public void execute() {
		    Object itemToStore = item;
		    if (entry != null) {
			entry.loadCopiedObject(target);
			itemToStore = entry.copiedObj;
		    }
		    addElement(info, itemToStore);
		}
	    };
	    targetThread.addWorkItem(elementItem, forceWorkitemSync);
	}

    }

    public void collectionEnd(Object arg0) {
        processEnd();
    }

    /**
     * An object with an earlier copy is pushed with that copy. A new one gets an empty instance
     * from ClassInfo.create, whose fields are filled later by fieldValue and processEnd.
     */
    public Object objectStart(Object objectObj, int depth, boolean subFields, Object prevState) {
        updateDepth(depth);
        Object ret = null;
	CopiedObjectInfo entry = null; 
        if (prevState != null) {
            entry  =(CopiedObjectInfo)prevState;
            ret = pushObject(objectObj,entry.copiedObj, false, entry);
        } else {
		Class objClass = objectObj.getClass();
		ClassInfo ci = ClassInfo.get(objClass);
            ret = pushObject(objectObj,ci.create(), true, null);
        }
        return ret;
    }

    public void  fieldValue(Object source, final Field fromField, final Object sourceValue, int depth,
				boolean subFields, boolean isCollection, boolean isMap, Object prevState) throws Exception {
	updateDepth(depth);
	final CopiedObjectInfo clsi = getStackTop();
        // A value walked on its own leaves only its field name on the entry, and processEnd sets
        // the field once that value ends.
        if ((subFields || isCollection || isMap)&& prevState == null) {
            	clsi.setOrigField(fromField);
	} else {
	    // Other values, plain ones or earlier copies, are set by a queued item.
	    final CopiedObjectInfo prevObj = (CopiedObjectInfo)prevState;
	    WorkItem witem = new WorkItem("Field value") {
		public void execute() throws Exception {
		    Object value = sourceValue;
		    if (prevState != null) {
			prevObj.loadCopiedObject(CopyActor.this.target);
			value = prevObj.copiedObj;
		    }
		    // With type code 17 and a non-null value, the field is treated as an ArrayField and
		    // the array is copied into a new one.
		    if (fromField.getType() == 17 && sourceValue != null) {
			value = copyArray(fromField, sourceValue);
		    }
		    printVerbose("Setting: " + fromField.getName() + " to:"+ value);
		    // A copy stored by an earlier chunk is marked changed before its field is set, so
		    // that the new value is written at the next commit.
		    ObjectStore.dirty(clsi.copiedObj);
		    // The field is looked up on the source object's class.
		    setValueWithField(clsi.copiedObj, fromField.getName(),source.getClass(),value);
		}
	    };
	    targetThread.addWorkItem(witem, forceWorkitemSync);
	}
    }

    public void objectEnd(Object obj) {
        processEnd();
        return;
    }

    /**
     * Pops the finished entry and queues its link into the parent's copy, which is now the stack
     * top. For the root the parent is null, and the item only reloads the copy.
     */
    void processEnd() {
        CopiedObjectInfo clsi = (CopiedObjectInfo)copyStack.pop();
        CopiedObjectInfo parent = getStackTop();
	printVerbose("end "+clsi.copiedObj.getClass().getName()+" loc:"+clsi.origLocation);
        class ObjectEndWorkItem extends WorkItem {
            CopiedObjectInfo parent;
            CopiedObjectInfo child;
            String pFieldName;
            Object mapKey;


            ObjectEndWorkItem(CopiedObjectInfo parentInfo, CopiedObjectInfo childInfo) {
                super("end object");
                parent = parentInfo;
                child = childInfo;
                // The field name and map key are read now rather than in execute, because the walk
                // overwrites them on the parent for later siblings, possibly before this queued
                // item runs.
                if (parent != null) {
                    pFieldName = parent.getOrigField();
                    mapKey = parent.currentMapKey;
                }
            }

            public void execute() throws Exception {
                // Either copy may have been evicted by a chunk commit since it was pushed, so both
                // are reloaded by location first.
                child.loadCopiedObject(target);
                if (parent !=  null)  {
                    parent.loadCopiedObject(target);
		}
		if (pFieldName != null) {
		    printVerbose("Setting at end: "+pFieldName+" to:"+child.copiedObj+":"+child.copyLocation);
                    // Here the field is looked up on the class of the parent's copy.
                    setValueWithField(parent.copiedObj, pFieldName,parent.copiedObj.getClass() ,child.copiedObj);
		} else {
		    if (parent != null) {
			ObjectClassification cls = new ObjectClassification(parent.copiedObj);
			    
			printVerbose("Setting at end(col): "+child.copiedObj+":"+child.copyLocation);
			if (cls.isMap) {
			    if (cls.isDictionary) {
				((OSDictionary)parent.copiedObj).put(mapKey, child.copiedObj);
			    } else {
				((Map)parent.copiedObj).put(mapKey, child.copiedObj);
			    }
			} else {
			    addElement(parent, child.copiedObj);
			}
			
		    }
		}
		  // The parent's copy is marked changed, so a copy stored by an earlier chunk gets the new
		  // link at the next commit.
		  if (parent !=  null)  {
		      ObjectStore.dirty(parent.copiedObj);
                }
            }
        }
	
        ObjectEndWorkItem item = new ObjectEndWorkItem(parent, clsi);
	targetThread.addWorkItem(item, forceWorkitemSync);
    }

    /**
     * The element class is loaded by name when the field gives one. Otherwise the element type
     * code goes through getClassForFieldType, so code 4 gives int.class.
     */
    private Object copyArray(Field fromField, Object valu) throws ClassNotFoundException {
	    ArrayField af = (ArrayField)fromField;
	    Class cls = null;
	    String ec = af.getElementClassType();
	    if (ec != null) {
		cls = Utilities.findClass(ec);
	    } else {
		cls = getClassForFieldType(af.getElementType());
	    }
	    return copyArray(cls, valu);
    }

    /**
     * Makes a shallow copy with the same length and element values. For example, int[]{1, 2, 3}
     * with int.class gives a new int[]{1, 2, 3}, and object elements stay the same references.
     */
    private static Object copyArray(Class cls, Object valu) {
	    int l = Array.getLength(valu);
	    Object ret = Array.newInstance(cls, l);
            System.arraycopy(valu, 0, ret, 0, l);
	    return ret;
    }

    /**
     * Adds an element to a copied collection. A copied array takes its elements in order, each in
     * the next slot, and is marked changed in case an earlier chunk stored it.
     */
    static void addElement(CopiedObjectInfo info, Object element) {
	if (info.copiedObj instanceof Object[]) {
	    ((Object[])info.copiedObj)[info.elementCount++] = element;
	    ObjectStore.dirty(info.copiedObj);
	} else {
	    ((Collection)info.copiedObj).add(element);
	}
    }

    /**
     * An array of objects other than Strings is walked as a collection, so that its copy holds the
     * copies of its elements.
     */
    public ObjectClassification createClassifier(Object obj) {
	ObjectClassification classification = super.createClassifier(obj);
	classification.isCollection |= obj instanceof Object[] && !(obj instanceof String[]);
	return classification;
    }

    /**
     * Creates the root in the target with the value itself, or with a copy of an array of
     * primitives or Strings.
     */
    public void rootValue(final Object value) {
	WorkItem item = new WorkItem("Copy root value") {
	    public void execute() {
		Object copy = value;
		// A primitive array root is copied with its own component type, so a double[] uses
		// double.class.
		if (value != null && value.getClass().isArray())
		    copy = copyArray(value.getClass().getComponentType(), value);
		target.m_db.createRoot(rootName, copy);
	    }
	};
	targetThread.addWorkItem(item, true);
    }

    /**
     * Queues create, cleanup(true) and open on the target in that order. The true flag lets them
     * run before the caller goes on.
     */
    void openTarget() {
        WorkItem item = new WorkItem("createDB") {
            public void execute() {
                target.create();
                target.cleanup(true);
                target.open();
            }
        };
        targetThread.addWorkItem(item, true);
    }
    
    /**
     * Queues only cleanup(true) on the target, with the same flag as openTarget.
     */
    void closeTarget() {
        WorkItem item = new WorkItem("createDB") {
            public void execute() {
                target.cleanup(true);
            }
        };
        targetThread.addWorkItem(item, true);
    }

    /**
     * Static, so it counts commits across all actors.
     */
    static int iterCnt = 0;
    /**
     * Queues a commit of the target, then evicts every copy listed in this chunk and restores what
     * the objects still being walked need. After the commit, the copiedObjects entries drop both
     * references. The stack entries then get their copies reloaded and are listed again, so the
     * next chunk evicts them too. Back on the calling thread, the originals of the stack entries
     * are reloaded from origDb, since eviction may have dropped them.
     */
    public void flsuhChunk()  {
        WorkItem item = new WorkItem("Commit txn") {
            public void execute() throws Exception {
                try {
                    iterCnt++;
                    target.commit();
                } catch (Exception e) {
                    printVerbose("commiting iter "+iterCnt);
                    throw new RuntimeException(e);
                }
                Iterator iter = copiedObjects.iterator();
                while (iter.hasNext()) {
                    CopiedObjectInfo info = (CopiedObjectInfo)iter.next();
                    info.evictObjects();
                }
                copiedObjects.clear();
                dbPastObjects.flush(copyStack);
                iter = copyStack.iterator();
                while (iter.hasNext()) {
                    CopiedObjectInfo info = (CopiedObjectInfo)iter.next();
                    info.loadCopiedObject(target);
                    copiedObjects.add(info);
                }
            }
        };
        targetThread.addWorkItem(item, true);
	
        Iterator iter =  copyStack.iterator();
        while (iter.hasNext()) {
            CopiedObjectInfo clsi = (CopiedObjectInfo)iter.next();
            clsi.loadOrigObject(origDb);
        }
        Runtime rt = Runtime.getRuntime();
        printVerbose("free memory after gc is:"+rt.freeMemory()+" used:"+(rt.totalMemory()-rt.freeMemory())+" max:"+rt.maxMemory()
			+"  max/last depth is:"+this.maxDepth+"/"+this.lastDepth);
    }

    private void updateDepth(int depth) {
        if (depth > maxDepth) maxDepth = depth;
        lastDepth = depth;
    }

    /**
     * A new copy is listed in copiedObjects so the next chunk evicts it. A reused copy takes the
     * earlier entry's copy, location and evicted flag and is marked previously copied, so its
     * children are skipped.
     */
    protected CopiedObjectInfo pushObject(final Object sourceObj, final Object targetObj, boolean isFirst, CopiedObjectInfo entry) {
        final CopiedObjectInfo tmp;
        // The constructor already records the source's location, which the verbose line prints.
        tmp = new CopiedObjectInfo(sourceObj, targetObj);
	printVerbose("starting "+ sourceObj.getClass().getName() +" orig id:" + tmp.origLocation + " existing copy id:" + (entry!=null?Long.toString(entry.copyLocation):""));
        if (entry != null) {
		tmp.getRefferenceToCopiedObject(entry);
		tmp.previouslyCopied = true;
	} else {
		copiedObjects.add(tmp);
	}
        // The object pushed onto an empty stack becomes the named root of the target database,
        // whether it is copied now or was copied under an earlier root. The item runs before the
        // walk goes on, so a copy reloaded for it is in place when the root ends.
        if (copyStack.size() == 0) {
	    WorkItem item  = new WorkItem("Copy root") {
                public void execute() {
                    tmp.loadCopiedObject(target);
                    printVerbose("Creating root:"+rootName+" of type "+tmp.copiedObj.getClass().getName());
                    target.m_db.createRoot(rootName, tmp.copiedObj);
                }
            };
	    targetThread.addWorkItem(item, true);
        }
        copyStack.push(tmp);
        return tmp;
    }
    public StateKeeper getStateKeepr() {
        return dbPastObjects;
    }

    /**
     * Commits the last chunk, then closes the target, finishes the state keeper and stops the
     * worker thread. An interrupt while stopping is ignored.
     */
    public void done() {
        super.done();
        flsuhChunk();
        closeTarget();
        dbPastObjects.done();
        try {
            targetThread.done();
        } catch (InterruptedException e) {}
    }

    /**
     * Discards the copy: it leaves the current session, joins the target's session, aborts the
     * target transaction, destroys the target database and then cleans up the state keeper.
     */
    public void cleanup() {
	super.printResult("cleaning up target databse");
	Session.leave();
	target.m_sess.join();
	target.m_txn.abort();
	super.printResult("destroing target databse");
	target.m_db.destroy();
	super.printResult("cleaning up state database");
	dbPastObjects.cleanup();
    }
}
