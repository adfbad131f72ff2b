package com.zenvenix.imp.sonic;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleOpenModeException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.OSHashtable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * A database with exactly one segment (id 0), which holds exactly one cluster. The server tracks
 * one current database, and openMode 0 means not open.
 */
public final class Database extends com.zenvenix.imp.Database
{
private Server sv;

// The default and only segment for this database.
final Segment theSegment;

// Persistent header holding the root table and the schema information
private Object[] header;
private static final int ROOT_TABLE_INDEX       = 0;
private static final int SCHEMA_CLASS_COUNT_INDEX = 1;
private static final int SCHEMA_STRING_INDEX    = 2;
/**
 * makeInUse reads the stored header as an array of this many elements, so this value must match
 * the headers already written. Only slots 0 to 2 are used here.
 */
private static final int HEADER_LENGTH          = 8;

// Open mode of the database (0 for not open).
private int openMode;

public boolean serverOpenDatabaseByID (int openMode, HashMap lockArgs)
    {
    return openDatabaseByID (openMode, lockArgs, false);
    }

public boolean serverOpenDatabaseByID (int openMode)
    {
    return openDatabaseByID (openMode, null, false);
    }

/**
 * Get the open mode.
 */
public int serverDatabaseOpenMode ()
    {
    if (openMode == notOpen) throw new DatabaseNotOpenException ("Database is not open.");
    return openMode;
    }

/**
 * Close the database.
 * Throws DatabaseNotOpenException if the database is not open.
 */
public void serverClose ()
    {
    // A transaction must not be active, and this check runs before the open check, so that error
    // takes precedence.
    Transaction.assureNone ("close a database");
    assureOpen ("close a database");
    try
        {
        sv.objectTable.closeDatabase ();
        }
    catch (IOException e) { sv.IOFailure (e); }
    // Database is now closed.
    sv.currentDatabase.openMode = notOpen;
    // The mode is reset before the reference is dropped, so a later get() finds this object marked
    // as not open.
    sv.currentDatabase = null;
    }

/**
 * Destroy the database.
 * Throws DatabaseNotOpenException if the database is not open.
 */
public void serverDestroy ()
    {
    Transaction.assureNone ("destroy a database");
    assureOpenUpdate ("destroy a database");
    try
        {
        sv.objectTable.destroyDatabase ();
        }
    catch (IOException e) { sv.IOFailure (e); }
    // Database is now closed.
    sv.currentDatabase.openMode = notOpen;
    sv.currentDatabase = null;
    }

/**
 * Returns the size of the database in bytes.
 * Throws DatabaseNotOpenException if the database is not open.
 */
public long serverGetSizeInBytes ()
    {
    assureRead ("get the size of a database");
    return sv.objectTable.databaseGetSizeInBytes ();
    }

/**
 * Creates a new root.  Throws DatabaseRootAlreadyExistsException
 * if a root with this name already exists.
 * Throws DatabaseNotOpenException if the database is not open.
 */
public void serverCreateRoot (String name, byte[] ref)
    {
    assureUpdate ("create a root");
    ObjectStore.fetch (header);
    Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];
    OSHashtable table;
    Object obj = null;
    // No root has been created yet. The root table is built lazily, and the header is dirtied
    // first so that the new slot value is stored.
    if (rootTable == null)
        {
        // First-ever database root.  Migrate table.
        ObjectStore.dirty (header);
        table = new OSHashtable (23);
        // Wrap table in singleton Object array to simulate a header.
        Object[] tableHeader = new Object[1];
        // The table is wrapped in a one-element array and migrated into the only segment. All
        // readers fetch the wrapper first and then take element 0.
        tableHeader[0] = table;
        ObjectStore.migrate (tableHeader, theSegment, false);
        header[ROOT_TABLE_INDEX] = tableHeader;
        }
    else
        {
        ObjectStore.fetch (rootTable);
        table = (OSHashtable)rootTable[0];
        }
    if (table.containsKey (name))
        throw new DatabaseRootAlreadyExistsException ("Database root " + name + " already exists.");
    else
        {
        // A null reference is stored as the table itself, and serverGetRoot turns that marker back
        // into null.
        obj = om.getJavaReference (ref, 0);
        // The key is a fresh copy migrated into the segment. serverDestroyRoot later destroys this
        // persistent copy, not the caller's string.
        String nameCopy = new String (name);
        ObjectStore.migrate (nameCopy, theSegment, false);
        table.put (nameCopy, obj == null ? table : obj);
        }
    }

/**
 * Destroys a root.  Throws DatabaseRootNotFoundException if there is no root by the given name.
 * Throws DatabaseNotOpenException if the database is not open.
 */
public void serverDestroyRoot (String name)
    {
    assureUpdate ("destroy a root");
    ObjectStore.fetch (header);
    Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];
    if (rootTable != null)
        {
        ObjectStore.fetch (rootTable);
        OSHashtable table = (OSHashtable)rootTable[0];
        Object key;
        // getKey returns the stored persistent key, which is destroyed after the entry is removed
        // so it does not stay behind in the database.
        if ((key = table.getKey (name, true)) != null)
            {
            table.remove (name);
            ObjectStore.destroy (key);
            return;
            }
        }
    throw new DatabaseRootNotFoundException ("Database root " + name + " was not found.");
    }

/**
 * Returns a root.  Throws DatabaseRootNotFoundException if a root with this name does not exist,
 * and ObjectNotFoundException if the root refers to a destroyed object.
 * Throws DatabaseNotOpenException if the database is not open.
 */
public byte[] serverGetRoot (String name)
    {
    assureRead ("get a root");
    ObjectStore.fetch (header);
    Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];
    byte[] ref;
    if (rootTable != null)
        {
        ObjectStore.fetch (rootTable);
        OSHashtable table = (OSHashtable)rootTable[0];
        Object obj;
        // A null from get means either no entry or an entry whose value was destroyed. containsKey
        // below tells these two cases apart.
        if ((obj = table.get (name, true)) != null)
            {
            // The table itself stands for a null root value.
            if (obj == table) obj = null;
            // The reference is encoded against the default cluster into a buffer of the object
            // manager's reference size.
            ref = new byte[om.objectAccess.referenceSize];
            Cluster cluster = (Cluster)getDefaultSegment ().getDefaultCluster ();
            om.putJavaReference (ref, 0, obj, cluster, true);
            return ref;
            }
        if (table.containsKey (name, true))
            throw new ObjectNotFoundException ("root refers to destroyed object");
        }
    throw new DatabaseRootNotFoundException ("Database root " + name + " was not found.");
    }

/**
 * Changes the association of a root.  Throws DatabaseRootNotFoundException if there is no root
 * with this name.
 */
public void serverSetRoot (String name, byte[] ref)
    {
    assureUpdate ("set a root");
    ObjectStore.fetch (header);
    Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];
    if (rootTable != null)
        {
        ObjectStore.fetch (rootTable);
        OSHashtable table = (OSHashtable)rootTable[0];
        // Only existing roots can be set. The stored key is kept, so the name does not need
        // migrating again.
        if (table.containsKey (name))
            {
            Object obj = om.getJavaReference (ref, 0);
            table.put (name, obj == null ? table : obj);
            return;
            }
        }
    throw new DatabaseRootNotFoundException ("Database root " + name + " was not found.");
    }

/**
 * Returns the root names.
 */
public Enumeration serverGetRoots ()
    {
    assureRead ("get all roots");
    ObjectStore.fetch (header);
    Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];
    if (rootTable != null)
        {
        ObjectStore.fetch (rootTable);
        OSHashtable table = (OSHashtable)rootTable[0];
        // The keys are enumerated from a clone rather than the stored table. If no root was ever
        // created, the method returns null, not an empty enumeration.
        table = (OSHashtable)table.clone ();
        return table.keys ();
        }
    else
        return null;
    }

/**
 * Returns the root values.
 */
public Enumeration serverGetRootValues ()
    {
    assureRead ("get all root values");
    ObjectStore.fetch (header);
    Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];
    if (rootTable != null)
        {
        ObjectStore.fetch (rootTable);
        OSHashtable table = (OSHashtable)rootTable[0];
        table.get (name, true);
        table = (OSHashtable)table.clone ();
        return table.elements ();
        }
    else
        return null;
    }

/**
 * Creating segments is not supported; always throws SegmentException.
 * Throws DatabaseNotOpenException if the database is not open.
 */
public com.zenvenix.imp.Segment serverCreateNewSegment ()
    {
    assureUpdate ("create a segment");
    // The update check runs first, so a closed or read-only database reports that condition
    // instead of the segment error.
    throw new SegmentException ("Creating multiple segments is not supported in the Pro version.");
    }

/**
 * Returns the default (and only) segment.
 */
public com.zenvenix.Segment getDefaultSegment ()
    {
    synchronized (om.checkCurrent ())
        {
        // Callers must hold a transaction that is compatible with read-only mode (6).
        om.assureTransactionCompatible (6);
        assureRead ("get default segment");
        return theSegment;
	}
    }

/**
 * Check to see whether the segment by the given identifier is in this database.
 * Returns false if the segment is the default segment.
 * Throws SegmentNotFoundException if the segment is not in this database.
 */
public boolean serverCheckSegment (int segmentId)
    {
    assureRead ("check a segment");
    // Only segment 0 exists, so any other id is reported as not found.
    if (segmentId != 0)
        throw new SegmentNotFoundException ("Segment " + segmentId + " was not found.");
    return false;
    }

/**
 * Get the segment with the given segment identifier from the database.
 */
public com.zenvenix.imp.Segment serverCreateExistingSegment (int segmentId)
    {
    // Unlike the other segment methods, this one does not check that the database is open.
    if (segmentId != 0)
	{
	throw new SegmentException ("Using a non-default segment is not supported in the Pro version.");
	}
    return theSegment;
    }

/**
 * Export an object to this database.
 */
public MutatingObjRef serverExportObject (ObjectReference objRef, int copyMode)
    {
    throw new ObjectException ("Exporting objects is not supported in the Pro version.");
    }

/**
 * Destroy the given object.
 */
public void serverDestroyObject (ObjectReference objRef)
    {
    assureUpdate ("destroy an object");
    try
        {
	sv.objectTable.deleteObject (objRef.getLocation (), true);
	}
    catch (IOException e) { sv.IOFailure (e); }
    }

public int serverGetDefaultSegmentId ()
    {
    assureOpen ("get the default segment");
    return 0;
    }

public void serverSetDefaultSegmentId (int id)
    {
    // The id is ignored because segment 0 is always the default; only the open check applies.
    assureOpen ("set the default segment");
    }

/**
 * Return an Enumeration of all segments in this database.
 */
public DatabaseSegmentEnumeration serverGetSegments ()
    {
    assureRead ("get all segments");
    int[] ids = new int[] {0};
    return new com.zenvenix.imp.DatabaseSegmentEnumeration (om, this, ids);
    }

public Properties serverGC (Properties props)
    {
    // Open this database for update, and GC it.
    com.zenvenix.Transaction trans = null;
    try
	{
	// GC opens the database in update mode (7) with gcMode set, then runs inside its own update
	// transaction.
	openDatabaseByID (openUpdate, null, true);
	trans = Transaction.begin (7);
	// If GC throws, the finally block below aborts the transaction and closes the database.
	Properties metrics = sv.objectTable.GC (props);
	trans.commit ();
	return metrics;
	}
    finally
	{
	// Don't do anything if we're past resetSession.
	if (Session.getCurrent () != null)
	    {
	    // Abort any transaction that is still active, so a failed GC stores none of its deletes.
	    if (trans != null && trans.isActive ()) trans.abort ();
	    // Close the database again.
	    if (isOpen ()) close ();
	    }
	}
    }

public void serverInstallTypes (int[] afTypeCodes, int[] avTypeCodes)
    {
    throw new ObjectStoreException ("Database.installTypes() is not supported in PSE or PSE Pro.");
    }

public String[] serverGetSchemaClasses ()
    {
    return sv.schemaManager.getAllClasses ();
    }

public int serverGetSchemaClassCount ()
    {
    return sv.schemaManager.getClassCount ();
    }

public String serverGetSchemaString ()
    {
    return sv.schemaManager.getCurrentSchemaString ();
    }

public void serverUpgradeSchema (String[] classNames)
    {
    sv.schemaManager.upgradeSchema (classNames);
    }

public void serverAffiliate (int targetDbid, boolean twoWay)
    {
    throw new ObjectStoreException ("Database.affiliate() is not supported in PSE or PSE Pro.");
    }

public Iterator serverGetAffiliatedDatabases ()
    {
    throw new ObjectStoreException ("Database.getAffiliatedDatabases() is not supported in PSE or PSE Pro.");
    }

/**
 * Acquire a lock on a database.
 */
public void serverAcquireLock (int lockMode, int waitFlag)
    {
    // An update lock requires the database to be open for update;
    // any other lock only requires it to be open for reading.
    if (lockMode == 7)
	assureUpdate ("acquire an update lock on a database");
    else
	assureRead ("acquire a lock on a database");
    }

public int serverGetNDeadObjects ()
    {
    return sv.objectTable.getNDeadOTEs ();
    }

public void serverResync ()
    {
    sv.objectTable.resync ();
    }

/**
 * Create a new database and open it in update mode.
 */
static int serverCreateDatabase (Server sv, String dbName, int openMode, HashMap lockArgs, ObjectManager om)
    {
    // Creating a database requires that no transaction is active.
    Transaction.assureNone ("create a database");
    try
        {
        sv.objectTable.createDatabase (dbName, lockArgs);
        }
    catch (IOException e) { sv.IOFailure (e); }
    // Now register the database in the DatabaseTable so that it can be created.
    Database db = (Database)sv.databasesByName.get (dbName);
    // An existing object for this name is reused and marked as open for update. The constructor
    // registers new objects by name.
    if (db == null)
        db = new Database (sv, sv.nextDatabaseId++, dbName, openUpdate, om);
    else
        db.openMode = openUpdate;

    // Now that the current database is in the DatabaseTable, initialize the root table.
    // MUST make this database the current database before its header is migrated; otherwise,
    // the default segment and cluster know nothing about it. It is made current after begin,
    // which would otherwise load a header that does not exist yet.
    com.zenvenix.Transaction trans = Transaction.begin (7);
    sv.currentDatabase = db;
    // The root table slot (0) stays null until the first serverCreateRoot call. A new database
    // starts with class count 0 and an empty schema string.
    db.header = new Object[HEADER_LENGTH];
    db.header[SCHEMA_CLASS_COUNT_INDEX] = new Integer (0);
    // The schema string is held in a one-element array so that setSchemaString can replace it by
    // dirtying only this array.
    String[] s = new String[] { "" };
    db.header[SCHEMA_STRING_INDEX] = s;
    ObjectStore.migrate (db.header, db.theSegment.theCluster, false);
    ObjectReference objRef = om.getObjRef (db.header);
    // The header's location is recorded so that makeInUse can find it when the database is opened
    // again.
    sv.objectTable.databaseSetHeader (objRef.getLocation ());
    sv.schemaManager.beginTransaction (db);
    trans.commit ();
    return db.getDatabaseId ();
    }

/**
 * Check that open mode is valid.
 */
private static void checkOpenMode (int openMode)
    {
    // Only update (7), read-only (6), update non-blocking (4) and read-only non-blocking (5) are
    // accepted.
    switch (openMode)
	{
	case 7:
	case 6:
	case 4:
	case 5:
	    break;
	case 10:
	    throw new IllegalArgumentException ("PSE does not support the MULTI_DB_MVCC database open mode.");
	case 3:
	    throw new IllegalArgumentException ("PSE does not support the MVCC database open mode.");
        default:
            throw new IllegalArgumentException ("Invalid database open mode: " + openMode);
	}
    }

/**
 * Open a database with the given name in a given open mode.
 * Returns true if the database was already open.
 * Throws IllegalArgumentException if the open mode is illegal.
 */
static boolean serverOpenDatabaseByName (Server sv, String dbName, int openMode, HashMap lockArgs, ObjectManager om,
    DatabaseIdAndMode info)
    {
    Database db = (Database)sv.databasesByName.get (dbName);
    if (db == null)
        db = new Database (sv, sv.nextDatabaseId++, dbName, notOpen, om);
    boolean isCurrent = db.serverOpenDatabaseByID (openMode, lockArgs);
    // The mode is recorded exactly as the caller passed it, which may be 8, not the resolved mode.
    info.set (db.getDatabaseId (), openMode);
    return isCurrent;
    }

/**
 * Load the database header and start the schema manager's transaction.
 */
void makeInUse ()
    {
    com.zenvenix.Transaction trans = null;
    try
	{
	// A read-only transaction is started only when none is active, and the finally block aborts
	// only a transaction started here.
	if (!Transaction.inTransaction ())
	    trans = Transaction.begin (6);
	long rootTableLocation = sv.objectTable.databaseGetHeader ();
	// A reference to the header is rebuilt from its stored location as an array of HEADER_LENGTH
	// elements, then resolved through the object manager.
	MutatingObjRef headerRef = om.objRefFactory.createMutating ();
	headerRef.setObjectId (getDefaultSegment (), rootTableLocation);
	headerRef.AFTypeCode = Utilities.makeArrayTypeCode (1, SchemaManager.OBJECT_TYPE_CODE);
	headerRef.arrayElementCount = HEADER_LENGTH;
	byte[] ref = new byte[om.objectAccess.referenceSize];
	om.objectAccess.encodeObjRef (ref, 0, headerRef);
	// getDefaultSegment requires openMode to be nonzero, so the caller must set the mode before
	// calling this method.
	header = (Object[])om.getJavaReference (ref, 0);
	sv.schemaManager.beginTransaction (this);
	}
    finally
	{
	if (trans != null && trans.isActive ())
	    trans.abort ();
	}
    }


/**
 * Get an existing database object, or create a new, not yet open one.
 */
static Database get (Server sv, int databaseId, String dbName, int openMode, ObjectManager om)
    {
    // See if the requested database is the current database.
    if (sv.currentDatabase != null && databaseId == sv.currentDatabase.getDatabaseId ())
        {
        // The current database is matched by id. Other databases are matched by name below.
        return sv.currentDatabase;
        }
    // See if the requested database is in the databases table.
    Database db = (Database)sv.databasesByName.get (dbName);
    if (db != null)
        {
        // A registered database must agree with the caller's id and open mode, or the call fails
        // with FatalInternalException.
        odiAssert (databaseId == db.databaseId && openMode == db.openMode);
        return db;
	}
    // Must be a new database.
    odiAssert (openMode == notOpen);
    // An unregistered database must be requested as not open. The constructor registers it by
    // name.
    return new Database (sv, databaseId, dbName, openMode, om);
    }

protected com.zenvenix.imp.Server getServer ()
    {
    return sv;
    }

void assureOpen (String action)
    {
    if (openMode == notOpen)
        throw new DatabaseNotOpenException ("Attempt to " + action + " for database " + name + " which is not open.");
    }

void assureRead (String action)
    {
    Transaction.assure (action);
    assureOpen (action);
    }

void assureUpdate (String action)
    {
    Transaction.assureUpdate (action);
    assureOpenUpdate (action);
    }

/**
 * Assure that the database is open.  Throws UpdateReadOnlyException if it is not open in update mode.
 */
void assureOpenUpdate (String action)
    {
    assureOpen (action);
    // Only modes 7 (update) and 4 (update non-blocking) allow writes.
    if (openMode != 7 && openMode != 4)
        throw new UpdateReadOnlyException ("Attempt to " + action + " for database " + name + " which is not open for update.");
    }

int getSchemaClassCount ()
    {
    ObjectStore.fetch (header);
    return ((Integer)header[SCHEMA_CLASS_COUNT_INDEX]).intValue ();
    }

void setSchemaClassCount (int count)
    {
    ObjectStore.dirty (header);
    // The header is dirtied, not fetched, before the write, so the new count is stored at commit.
    header[SCHEMA_CLASS_COUNT_INDEX] = new Integer (count);
    }

String getSchemaString ()
    {
    ObjectStore.fetch (header);
    String[] s = (String[])header[SCHEMA_STRING_INDEX];
    ObjectStore.fetch (s);
    return s[0];
    }

void setSchemaString (String schema)
    {
    ObjectStore.fetch (header);
    String[] s = (String[])header[SCHEMA_STRING_INDEX];
    ObjectStore.dirty (s);
    // The previous schema string is destroyed before it is replaced, so it does not remain in the
    // database.
    ObjectStore.destroy (s[0]);
    s[0] = schema;
    }

public ObjectTable debugGetObjectTable ()
    {
    return sv.objectTable;
    }

public boolean hasLock (Session s)
    {
    return sv.objectTable.hasLock (s);
    }

private Database (Server sv, int databaseId, String dbName, int openMode, ObjectManager om)
    {
    super (databaseId, dbName, om);
    this.sv = sv;
    this.openMode = openMode;
    theSegment = new Segment (sv, this, 0, om);
    // The new object replaces any earlier entry under the same name.
    sv.databasesByName.put (dbName, this);
    }

private static void odiAssert (boolean isTrue)
    {
    if (!isTrue) throw new FatalInternalException ("Assertion violated.");
    }

/**
 * Throws IncompatibleOpenModeException if this database is open with an
 * open mode that is incompatible with the given open mode.
 */
private void checkOpenModeCompatible (int expectedOpenMode)
    {
    // Any differing mode counts as incompatible, including read-only against update.
    if (expectedOpenMode != openMode)
        throw new IncompatibleOpenModeException (
	    "Attempt to open database \"" + getPath () + "\" with open mode " + getOpenModeName (expectedOpenMode)
	    + ", but it is already open with incompatible open mode " + getOpenModeName (openMode) + ".");
    }

/**
 * Returns a printable representation of the database open mode.
 */
private static String getOpenModeName (int openMode)
    {
    switch (openMode)
	{
	case 6: return "read-only";
        case 7: return "update";
	case 3: return "MVCC";
	case 5: return "read-only non-blocking";
	case 4: return "update non-blocking";
	case 10: return "MULTI_DB_MVCC";
        default: return "[unknown]";
        }
    }

/**
 * Get the name of the host on which the database is open.
 */
public String serverGetHostName ()
    {
    // Open databases don't really have a host.
    return null;
    }

/**
 * Updates the openMode field to the given value, or to the server's automatic open mode if
 * open mode 8 is given.  Returns true if the database was already open.
 */
private boolean openDatabaseByID (int expectedOpenMode, HashMap lockArgs, boolean gcMode)
    {
    // Mode 8 on an open database returns true without any compatibility check.
    if (expectedOpenMode == 8)
        {
	if (openMode != notOpen)
	    // Database is already open.
	    // Therefore, current database requested.
	    return true;
	else
	    {
	    expectedOpenMode = sv.autoOpenMode;
	    // When the automatic mode is 99, a closed database cannot be opened here, and assureOpen
	    // throws.
	    if (expectedOpenMode == 99)
		{
		// Throws DatabaseNotOpenException, as the database is not open.
		assureOpen ("open a database");
		return false;
		}
	    }
	}
    if (openMode != notOpen)
	{
	// A database that is already open must be requested in exactly its current mode.
	checkOpenModeCompatible (expectedOpenMode);
	// Already open in specified mode.
	// Therefore, current database requested.
	return true;
	}
    else
	{
	// Throws IllegalArgumentException if expectedOpenMode is invalid.
	checkOpenMode (expectedOpenMode);
	boolean mustBeOpenForUpdate =
	    (expectedOpenMode == 7) || (expectedOpenMode == 4);
	try
	    {
	    sv.objectTable.openDatabase (name, mustBeOpenForUpdate, lockArgs, 0, gcMode);
	    }
	catch (IOException e) { sv.IOFailure (e); }
	// The current database and its mode must be set before makeInUse, because makeInUse checks
	// that the database is open.
	sv.currentDatabase = this;
	sv.currentDatabase.openMode = expectedOpenMode;
        makeInUse ();
	return false;
	}
    }

}
