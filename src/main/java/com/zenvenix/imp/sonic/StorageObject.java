/*
 * Maps the object manager's id-based allocate, read, write, delete, lookup and scan calls onto an
 * IStorage, translating id 0 to storage key 1 and back. It also adds a per-file Lock and storage
 * transactions on top. init must run before any other call, since it creates the Storage;
 * openDatabase or createDatabase then sets the Lock and pathname that begin, commit, abort and
 * hasLock use. begin takes the lock and, for write types, starts a storage transaction; commit and
 * abort end it and release the lock. Counters feed getMetrics, and GC deletes the objects that the
 * header does not reach.
 */
package com.zenvenix.imp.sonic;

import com.zenvenix.AccessViolationException;
import com.zenvenix.DatabaseFormatException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ObjectReferencesEnumeration;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.KeyType;
import com.bradetec.storage.IObjectInfo;
import com.bradetec.storage.IStorage;
import com.bradetec.storage.StorageFileDoesNotExistException;
import com.bradetec.storage.StorageFormatException;
import com.bradetec.storage.impl.Storage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

class StorageObject {
    /**
     * Created by init; every other method dereferences it, so init has to come first.
     */
    private IStorage storage;
    private final static boolean DO_TRACE = false;

    private SchemaManager m_schemaManager;
    /**
     * Supplies the element sizes and reference decoding used by getObjRef and GC.
     */
    private ObjectAccess8ByteObjRefFormat objectAccess;
    /**
     * Null until the first open; each open replaces it with a new Lock for that pathname, and
     * begin, commit, abort and hasLock use whichever one the last open created.
     */
    private Lock m_lock;
    private String m_dataFilePathname;
    private int m_databaseID;
    /**
     * Held only in memory: databaseSetHeader stores it, databaseGetHeader returns it, and nothing
     * in this class writes it to storage.
     */
    private long m_databaseHeaderOID;

    /**
     * Snapshot of storage keys taken by nextValidOid when it is called with -1, walked by
     * m_position and set back to null when the walk ends.
     */
    private long[] m_idList;
    private int m_position;
    
    // instrumentation
    private long m_allocateCount_statistics = 0;
    /**
     * These counters run from construction, are never reset and are exported by getMetrics with
     * the pathname as key prefix.
     */
    private long m_deletedBytes_statistics = 0;
    private long m_deletedCount_statistics = 0;
    private long m_readBytes_statistics = 0;
    private long m_readCount_statistics = 0;
    private long m_writeBytes_statistics = 0;
    private long m_writeCount_statistics = 0;
    private long m_transactionCount_statistics = 0;

    /**
     * Builds a fresh Storage on each call, so a second call forgets a storage that is already
     * open; it also clears any scan in progress.
     */
    void init(SchemaManager schemaManager,
	      ObjectAccess8ByteObjRefFormat objectAccess,
	      Properties metricProps) {
	trace("init called.");
	this.storage = new Storage();
	m_schemaManager = schemaManager;
	this.objectAccess = objectAccess;
        m_idList = null;
    }

    /** Allocate a new object of the given type and size.
     */
    long allocateObject(int amt, int aft, int locatorCount) throws IOException {
        String className =
            (String)m_schemaManager.AFTToClassName.get(new Integer(aft));
        // Storage class 102 by default, 101 for the two type codes tested below, and 100 for class
        // names under the BTree prefix (for example a BTreeNodeFactory$ node class).
        int classType = 102;
        // these two type codes are stored with their own storage class
        if ((aft == 12648450) || (aft == SchemaManager.STRING_TYPE_CODE))
            classType = 101;
        else if (className != null && className.startsWith("com.zenvenix.util.BTree"))
            classType = 100;

        // The storage hands back its own key; storageDBKtoPSE turns key 1 into id 0, the id that
        // GC starts from.
        long oid = storageDBKtoPSE(storage.allocate(aft, (byte)classType, amt));
        trace("allocateObject called AFT: " + aft + " size: " + amt + " dbk " + oid);
        m_allocateCount_statistics++;
	return oid;
    }

    void deleteObject(long oid, boolean allowPropagate) throws IOException {
        trace("deleteObject called oid: " + oid);
        // storage.delete returns the byte count that is added to the deleted-bytes total.
        m_deletedBytes_statistics += storage.delete(PSEToStorageDBK(oid));
        m_deletedCount_statistics++;
    }

    int getObjectSize(long oid) throws IOException {
        trace("getObjectSize called oid: " + oid);
        // The size comes from the storage record, not from the schema.
        return storage.get(PSEToStorageDBK(oid)).getSize();
    }

    void readObject(long oid, byte[] rep, int size) throws IOException {
        trace("readObject called oid: " + oid + " buffer length: " + rep.length);
        // Fills rep starting at index 0 and returns the record info, or null when no record
        // exists.
        IObjectInfo info = storage.get(PSEToStorageDBK(oid), rep, 0);
        if (info == null)
            throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) +
					      " was not found.");
        // A size other than the caller's expected size means the caller's layout disagrees with
        // the record; an Error is not trapped by catch blocks for Exception, so it stops callers
        // such as GC.
        if (size != info.getSize())
            throw new Error("Size mismatch");
        trace("readObject object size: " + size);
        trace("readObject done");
        // Statistics are counted only after a successful, size-checked read.
        m_readBytes_statistics += size;
        m_readCount_statistics++;
    }

    void writeObject(long oid,
		     int aft,
		     byte[] rep,
		     int amt,
		     int locatorCount) throws IOException {
        trace("writeObject called oid: " + oid + " size: " + amt);
        // Overwrites the record for oid with rep[0, amt); the class type given at allocation is
        // not passed again.
        storage.update(PSEToStorageDBK(oid), rep, 0, amt);
        trace("writeObject " + oid + " done");
        m_writeBytes_statistics += amt;
        m_writeCount_statistics++;
    }

    /**
     * Codes 4 and 5 ask the Lock not to wait.
     */
    private static boolean isNonBlocking(int transactionType) {
        return ((transactionType == 5) ||
                (transactionType == 4));
    }

    /**
     * Codes 4 and 7 lock for writing, so 4 is a non-blocking write, 5 a non-blocking read, 7 a
     * blocking write and any other code a blocking read.
     */
    private static boolean isForWrite(int transactionType) {
        return ((transactionType == 7) ||
                (transactionType == 4));
    }

    /**
     * While storage is closed, this neither locks nor counts; openDatabase calls begin again after
     * opening if a transaction is already running.
     */
    void begin(int type) {
	trace("begin called transaction type: " + type);
        try {
            if (!storage.isOpen()) {
                return;
            }
            // The lock is taken before the storage transaction starts, so only the holder of a
            // write lock opens one; if storage.begin fails, the lock is released and the
            // IOException becomes a FatalInternalException.
            m_lock.lock(ObjectManager.getCurrent(), isForWrite(type), isNonBlocking(type));
            if (isForWrite(type)) {
                storage.begin();
            }
        } catch (IOException e) {
            m_lock.unlock(ObjectManager.getCurrent());
            e.printStackTrace();
            throw new FatalInternalException("Could not begin a transaction: " + e.toString());
        }
        m_transactionCount_statistics++;
    }

    void commit() throws IOException {
	trace("commit called.");
        try {
            // Read transactions never started a storage transaction, so for them only the lock
            // release in finally runs, and it runs even if commit throws.
            if (storage.isOpen() && storage.hasTransaction())
                storage.commit();
        } finally {
            m_lock.unlock(ObjectManager.getCurrent());
        }
    }

    void abort() throws IOException {
	trace("abort called.");
        try {
            // Rolls back only an existing storage transaction; the lock is released in finally
            // whether or not rollback throws.
            if (storage.isOpen() && storage.hasTransaction())
                storage.rollback();
        } finally {
            m_lock.unlock(ObjectManager.getCurrent());
        }
    }

    /**
     * Opens under a blocking write lock that is released once open returns or fails. An open
     * storage is refused before its Lock and pathname are replaced.
     */
    private void openDatabase(String pathname,
			      boolean openForWrite,
                              boolean createFile,
			      HashMap metricProps) throws IOException {
        trace("openDatabase called file:  " + pathname + " openForWrite " + openForWrite);
        if (storage.isOpen())
            throw new FatalInternalException(pathname + " is already open. ");
        // The pathname is set before opening so that throwDatabaseException can read it when the
        // open fails.
        m_lock = new Lock(pathname);
	m_dataFilePathname = pathname;
        try {
	    // A blocking write lock covers the open itself and is released in finally whatever the
	    // outcome.
	    m_lock.lock(ObjectManager.getCurrent(), true, false);
	    // A null metrics map is replaced by an empty one.
	    storage.open(m_dataFilePathname, createFile, metricProps!=null?metricProps:new HashMap());
        } catch (StorageFileDoesNotExistException e) {
            throw new DatabaseNotFoundException(e.getMessage());
        } catch (StorageFormatException e) {
            throw new DatabaseFormatException(e.getMessage());
        } catch (IOException e) {
            // throwDatabaseException always throws, so an IOException never reaches the begin
            // below.
            throwDatabaseException(e, openForWrite, createFile);
        } finally {
	    m_lock.unlock(ObjectManager.getCurrent());
	}
	// If the thread is already inside a transaction, it is re-entered on this storage so that the
	// lock and the storage transaction match its type.
	if (Transaction.inTransaction())
	    begin(((Transaction)Transaction.current()).type);
    }

    /**
     * A missing parent directory gives AccessViolationException when creating and
     * DatabaseNotFoundException otherwise; an unwritable parent when creating or writing gives
     * AccessViolationException; any other case gives a generic AccessViolationException carrying
     * e. Example: opening /x/y/db with createFile false while /x/y is missing gives
     * DatabaseNotFoundException.
     */
    private void throwDatabaseException(IOException e,
                                        boolean openForWrite,
                                        boolean createFile)
    {
        File file = new File(m_dataFilePathname);
        // An absolute path gives even a bare file name a parent; the separator is used only when
        // there is none.
        File absolutePath = new File(file.getAbsolutePath());
        String parentName = absolutePath.getParent();
        if (parentName == null)
            parentName = File.separator;
        File parentDir = new File(parentName);
        if (!parentDir.exists()) {
            if (createFile)
                throw new AccessViolationException("Directory " + parentDir +
                                                   " does not exist.");
            else
                throw new DatabaseNotFoundException("Directory " + parentDir +
                                                    " does not exist.");
        }
        if (createFile || openForWrite) {
            if (!parentDir.canWrite()) {
                throw new AccessViolationException("Directory " + parentDir +
                                                   " is not writable.");
            }
        }
        throw new AccessViolationException("Access violation for " +
                                            m_dataFilePathname +
                                            " Exception was " +
                                            e.toString());
    
    }

    void openDatabase(String pathname,
		      boolean openForWrite,
		      HashMap metricProps,
		      int openTimeoutInSeconds,
		      boolean recover) throws IOException {
	// createFile is false, so a missing file surfaces as DatabaseNotFoundException through the
	// storage exception.
	openDatabase(pathname, openForWrite, false, metricProps);
    }

    void closeDatabase() throws IOException {
	trace("closeDatabase called");
	closeDatabase(ObjectManager.getCurrent());
    }

    void closeDatabase(Session session) throws IOException {
	trace("closeDatabase called session:  " + session);
        // Lock, pathname and header id are kept, so getPathname still reports the last file.
        storage.close();
    }

    void resync() {
	// Only traces; no state here needs refreshing.
	trace("resync called ");
    }

    void createDatabase(String pathname, HashMap metricProps) throws IOException {
	trace("createDatabase called file:  " + pathname);
        // Opens for writing with createFile true, so a missing directory is reported as
        // AccessViolationException.
        openDatabase(pathname, true, true, metricProps);
    }

    String getPathname() {
	trace("getPathname called return: " + m_dataFilePathname);
	return m_dataFilePathname;
    }

    void destroyDatabase() throws IOException {
        trace("destroyDatabase called");
        storage.destroy();
    }

    long databaseGetSizeInBytes() {
	trace("databaseGetSizeInBytes called");
        try {
            // I/O failures become FatalInternalException, so callers see no checked exception.
            return storage.getStorageSize();
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    void checkLive(long oid) {
        trace("checkALive called oid: " + oid);
        try {
            // Returns normally when a record exists and throws ObjectNotFoundException when it
            // does not.
            if (storage.get(PSEToStorageDBK(oid)) == null) {
                throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) +
                                                  " was not found.");
            }
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    long databaseGetHeader() {
	trace("databaseGetSizeInBytes called");
	return m_databaseHeaderOID;
    }

    void databaseSetHeader(long oid) {
	trace("databaseSetHeader called");
	m_databaseHeaderOID = oid;
    }

    ObjectReference getObjRef(long oid, Placement place, MutatingObjRef temp) throws IOException {
        // Fills the caller's reusable temp; the id is set before the lookup, so temp already
        // carries it when ObjectNotFoundException is thrown.
        temp.setObjectId(place, oid);
        IObjectInfo info = storage.get(PSEToStorageDBK(oid));
        if (info == null)
            throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) +
                                              " was not found.");
        int aft = info.getClassType();
        int size = info.getSize();
	trace("getObjRef called oid: " + oid + " AFT: " + aft + " size: " + size);
	temp.AFTypeCode = aft;
	// Element count is the record size divided by the element size, e.g. 40 bytes of 8-byte
	// elements gives 5; non-array types get 0.
	if (Utilities.isArrayTypeCode(aft)) {
            temp.arrayElementCount =
                size / objectAccess.arrayElementSize(aft);
        } else {
            temp.arrayElementCount = 0;
        }
	return temp;
    }

    /**
     * Walks a snapshot: -1 starts a new one, and later calls advance m_position whatever oid is
     * passed. Objects allocated after the snapshot are not seen. Example: keys {1, 5} yield 0,
     * then 5, then -1.
     */
    long nextValidOid(long oid) throws IOException {
        trace("nextValidOid called oid: " + oid);

        if (oid == -1) {
            // first call
            m_idList = storage.getList();
            m_position = 0;
        }
        // The list is cleared here, so a new walk must begin with -1.
        if (m_position == m_idList.length) {
            // done last call
            m_idList = null;
            return -1;
        }

        return storageDBKtoPSE(m_idList[m_position++]);
    }

    long nextValidOid(long oid, int[] sizes) throws IOException {
        trace("nextValidOid with sizes called oid: " + oid);

        // Every call shares the one snapshot, and ids whose size is not in sizes are skipped; an
        // empty sizes array skips all of them and returns -1.
        oid = nextValidOid(oid);
        while (oid != -1) {
            IObjectInfo info = storage.get(PSEToStorageDBK(oid));
            if (info == null)
                throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) +
                                                  " was not found.");
            int size = info.getSize();
            for (int i : sizes) {
                if (size == i)
                    return oid;
            }
            oid = nextValidOid(oid);
        }
        return oid;
    }

    public boolean hasLock(Session s) {
        trace("hasLock called");
	// Needs a prior open, since m_lock is created there.
	return m_lock.hasLock(s);
    }

    void trace(String s) {
        if (DO_TRACE)
            System.out.println("  " + Thread.currentThread() + " StorageObject: " + s);
    }

    int getArrayElementCount(long oid, int aft) {
	try {
	    IObjectInfo info = storage.get(PSEToStorageDBK(oid));
	    if (info == null)
		throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) +
						  " was not found.");
	    // Element size comes from the schema for one element, e.g. a 24-byte record with 4-byte
	    // elements gives 6; an IOException becomes a RuntimeException.
	    int elementSize = m_schemaManager.linearRepSize(aft, 1);

	    int ret = info.getSize() / elementSize;

	    trace("getArrayElementCount called return: " + ret);
	    return ret;
	} catch (IOException e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.toString());
	}
    }

    /**
     * Deletes the objects that no chain of references from the database header (id 0) reaches,
     * and counts them as "Unreferenced Objects". Runs inside an update transaction.
     */
    Properties GC(Properties props) {
        try {
            // Depth-first walk with an explicit stack, starting from header id 0, which is storage
            // key 1.
            HashSet reached = new HashSet();
            ArrayList pending = new ArrayList();
            pending.add(new Long(0));
            while (!pending.isEmpty()) {
                Long oid = (Long)pending.remove(pending.size() - 1);
                IObjectInfo info = storage.get(PSEToStorageDBK(oid.longValue()));
                // Ids without a record are skipped, and so are ids already reached: reached.add
                // returns false on a duplicate, so cycles end.
                if (info == null || !reached.add(oid))
                    continue;
                int aft = info.getClassType();
                byte[] rep = new byte[info.getSize()];
                int count = Utilities.isArrayTypeCode(aft) ? rep.length / objectAccess.arrayElementSize(aft) : 0;
                // The size check of a fetch: a class that lays the object out otherwise stops the GC
                // before it deletes anything, as its reference offsets would be wrong.
                readObject(oid.longValue(), rep, m_schemaManager.linearRepSize(aft, count));
                ObjectReferencesEnumeration refs = m_schemaManager.getObjectReferencesEnumeration(aft, count);
                while (refs != null && refs.hasMoreElements()) {
                    int off = refs.nextElement();
                    ReferenceType lazyType = refs.getLazyRefType();
                    // Lazy references use their own null test and decoding; plain references that
                    // are null or hold an immediate object are not followed.
                    if (lazyType != null) {
                        if (!lazyType.isNullEncoding(rep, off, objectAccess))
                            pending.add(new Long(lazyType.decode(rep, off, objectAccess).getOID()));
                    } else if (!objectAccess.isNull(rep, off) && !objectAccess.isImmediateObject(rep, off))
                        pending.add(new Long(objectAccess.decodeObjRefLocation(rep, off)));
                }
                // Adds overflow-key references that the schema enumeration does not report.
                addOverflowKeys(aft, rep, pending);
            }
            // Second pass over every stored key; each one not reached is deleted through
            // deleteObject, so the deletion statistics include it.
            long[] keys = storage.getList();
            int unreferenced = 0;
            for (int i = 0; i < keys.length; i++) {
                long oid = storageDBKtoPSE(keys[i]);
                if (!reached.contains(new Long(oid))) {
                    deleteObject(oid, true);
                    unreferenced++;
                }
            }
            // A given props is filled in place and returned.
            Properties result = (props == null) ? new Properties() : props;
            result.setProperty("Unreferenced Objects", Integer.toString(unreferenced));
            result.setProperty("Reachable Objects", Integer.toString(reached.size()));
            return result;
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
    }
    
    /**
     * A B-tree node with variable-size keys (key type 3 or 4) holds the reference to a long key's
     * overflow array inside its key bytes, where the schema shows none: an entry whose first byte
     * is 0x0F has the reference right after it. Node fields 1 and 4 are numEntries and keys.
     */
    private void addOverflowKeys(int aft, byte[] rep, ArrayList pending) {
        String className = (String)m_schemaManager.AFTToClassName.get(new Integer(aft));
        if (className == null || !className.startsWith("com.zenvenix.util.BTreeNodeFactory$"))
            return;
        // The class-name suffix picks the key width: __key_3 goes with 4-byte local references and
        // __key_4 with 8-byte ones.
        KeyType keyType = className.endsWith("__key_3") ? KeyType.VARKEY_4BYTEREF
            : className.endsWith("__key_4") ? KeyType.VARKEY_8BYTEREF : null;
        if (keyType == null)
            return;
        ReferenceType refType = className.endsWith("__key_3") ? ReferenceType.REF_4BYTE_LOCAL : ReferenceType.REF_8BYTE_LOCAL;
        int[] mapping = m_schemaManager.getMappingTable(aft);
        int n = ObjectAccess.decodeShort(rep, mapping[1]);
        for (int i = 0; i < n; i++) {
            // Entry i starts at the keys offset plus i times the key size; with a key size of 12,
            // entry 2 starts 24 bytes past mapping[4].
            int off = mapping[4] + i * keyType.size();
            if (rep[off] == (byte)0x0F)
                pending.add(new Long(refType.decode(rep, off + 1).getOID()));
        }
    }

    public long getStorageOffset(long oid) {
        try {
            if (storage.get(PSEToStorageDBK(oid)) == null)
                throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) +
                                                  " was not found.");
            // After the existence check, the id itself is returned as the offset.
            return oid;
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    void doInstanceBecome(long from, long to) {
        throw new Error("Used only for object schema upgrades.");
    }
    
    void upgradeComplete() throws IOException {
        throw new Error("Used only upgrades.");
    }
    int getUpgradeType() {
        return 0;
    }
    
    void getMetrics(Properties props) {
        if (storage != null)
            storage.getMetrics(props, m_dataFilePathname);

	// Storage metrics go in first, then these counters under keys such as
	// /db/a.readCount_statistics; before any open the prefix is the string null.
	props.setProperty(m_dataFilePathname + ".allocateCount_statistics",
			  new Long(m_allocateCount_statistics).toString());
	props.setProperty(m_dataFilePathname + ".deletedBytes_statistics",
			  new Long(m_deletedBytes_statistics).toString());
	props.setProperty(m_dataFilePathname + ".deletedCount_statistics",
			  new Long(m_deletedCount_statistics).toString());
	props.setProperty(m_dataFilePathname + ".readBytes_statistics",
			  new Long(m_readBytes_statistics).toString());
	props.setProperty(m_dataFilePathname + ".readCount_statistics",
			  new Long(m_readCount_statistics).toString());
	props.setProperty(m_dataFilePathname + ".writeBytes_statistics",
			  new Long(m_writeBytes_statistics).toString());
	props.setProperty(m_dataFilePathname + ".writeCount_statistics",
			  new Long(m_writeCount_statistics).toString());
	props.setProperty(m_dataFilePathname + ".transactionCount_statistics",
			  new Long(m_transactionCount_statistics).toString());
    }
    
    int getNDeadOTEs() {
        trace("getNDeadOTEs called");
        return 0;
    }
    
    void validate(long oid, int aft) throws IOException {
	IObjectInfo info = storage.get(PSEToStorageDBK(oid));
        if (info == null)
            throw new ObjectNotFoundException("object " + ObjRefUtils.OIDString(oid) +
                                              " was not found.");
        
	// Existence is checked first even for code 17, which then skips the type comparison; any other
	// code must equal the record's class type.
	if (aft == 17) {
	    return;
	}
	
	int classType = info.getClassType();
	if (aft != classType) {
	    throw new ObjectException("the type: " + aft + " associated " +
				      "with the reference, does not match the " +
				      "type of the referred to object: " +
				      classType);
	}
    }
    
    /**
     * Serializable holder of a size, a type code and bytes; the sized constructor allocates a
     * zero-filled buffer of that many bytes.
     */
    public static class ObjectEntry implements Serializable {
        public int m_size;
        public int m_AFT;
        public byte[] m_rep;

        public ObjectEntry() {}

        ObjectEntry(int size, int AFT) {
            m_size = size;
            m_AFT = AFT;
            m_rep = new byte[size];
        }

        /**
         * Copies rep, so later changes to the caller's array do not reach m_rep; m_size is left as
         * it was.
         */
        void setRep(byte[] rep) {
            //copy the rep
            m_rep = new byte[rep.length];
            System.arraycopy(rep, 0, m_rep, 0, rep.length);
        }
    }

    /**
     * Storage key 1 is presented as id 0, the root used by GC; every other key passes through
     * unchanged.
     */
    private static long storageDBKtoPSE(long dbk) {
        if(dbk == 1) {
            return 0;
        }

        return dbk;
    }

    /**
     * Inverse of storageDBKtoPSE: 0 becomes 1, and 7 stays 7.
     */
    private static long PSEToStorageDBK(long pse) {
        if (pse == 0) {
            return 1;
        }

        return pse;
    }

}
