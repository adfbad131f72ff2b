/*
 * Wraps each database operation for one session. Each public method checks its arguments, then
 * locks the session's ObjectManager obtained through checkCurrent and checks transaction state
 * before calling an abstract server* method that a subclass implements. Segment handles are cached
 * in the segments table, and the open mode is cached for the current transaction. Roots are stored
 * as encoded references that verifyRootSetValue builds after making the value persistent in this
 * database. Close and destroy run outside a transaction and then drop this database's objects from
 * the session cache.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.util.query.Query;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public abstract class Database extends com.zenvenix.Database implements IPlacement {
    /**
     * Sentinel database ids; getJcppSegmentId and getJcppClusterId test for TRANSIENT_DATABASE_ID.
     */
    public static final int NULL_DATABASE_ID = -4;
    public static final int TRANSIENT_DATABASE_ID = -3;

    /**
     * Compared with the database id inside an object reference, so that a root cannot point into
     * another database; it is also reported as the Jcpp database id.
     */
    protected int databaseId;

    // The pathname of the database. getPath() returns this name.
    protected String name;

    private int openMode;           // 0 indicates not open

    // Transaction that the current openMode corresponds to.
    private Transaction tx;

    // Set when the database was already open in this session.
    boolean alreadyOpen = false;

    /**
     * Session that owns this handle; its monitor guards the operations, and its current
     * transaction decides whether the cached open mode is reused.
     */
    protected ObjectManager om;

    // Segments fetched so far, keyed by segment id.
    SimpleHashtable segments = new SimpleHashtable(11);

    static {
        // Class.forName initializes the named class, which runs its static setup before any
        // database is used; any failure to load it is ignored.
        try {
            Class.forName("com.zenvenix.util.BTreeNodeFactory");
        } catch (Exception xcp) {
            // The class may not be present.
        }
    }


    /**
     * Only stores the id, path and session; opening, segments and roots are handled by the server*
     * methods.
     */
    protected Database (int id, String namein, ObjectManager omin) {
        databaseId = id;
        name = namein;
        om = omin;
    }

    /**
     * Shared validation for both create overloads. 0777 is octal 511, so a mode of 01000 (512) is
     * rejected and reported in octal as "1000"; a mode in range must still have the ownerWrite bit
     * set.
     */
    private static void checkCreateArgs(String name, int fileMode) {
    if (name == null)
        Utilities.throwNullArgumentException("Database", "create", "name");
    if (fileMode > 0777)
        throw new IllegalArgumentException(
        "Incorrect \"fileMode\" argument: "
            + Integer.toString(fileMode, 8) + " supplied to Database.create().");
    if ((fileMode & ownerWrite) == 0) {
        throw new IllegalArgumentException(
        "The file mode needs to include owner write permission.");
    }
    }

    /**
     * Create a new database with the given name and file mode.
     */
    public static com.zenvenix.Database create(String name,
                            int fileMode, HashMap databaseProperties) {
        checkCreateArgs(name, fileMode);

        // Creation is refused inside a transaction, and the server call below runs under the
        // session lock.
        Transaction.assureNoTransaction();
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            // Passes 2 as the schema install mode, one of the two values the other overload
            // accepts.
            return om.sv.createDatabase(name,
                fileMode, databaseProperties, 2);
        }
    }


    /**
     * Create a new database with the given name, file mode and
     * schema installation mode.
     */
    public static com.zenvenix.Database create(String name,
                            int fileMode, int schemaInstallMode) {

        // Schema installation not supported in PSE and PSE Pro.
        int product = ObjectStore.whichProduct();
        if (product == 1 ||
        product == 2)
        throw new ObjectStoreException("Specifying schema installation mode is not " +
                            "supported in PSE and PSE Pro");

        // Check the arguments
        checkCreateArgs(name, fileMode);

        // Only 1 and 2 are accepted; on the products refused above, this check is never reached.
        if (schemaInstallMode != 1 && schemaInstallMode != 2)
            throw new IllegalArgumentException("Incorrect \"schemaInstallMode\" argument: " +
                                schemaInstallMode +
                        " supplied to Database.create().");

        Transaction.assureNoTransaction();
        ObjectManager om = ObjectManager.assureCurrent();

        synchronized (om) {
            // No database properties are passed when an install mode is given.
            return om.sv.createDatabase(name, fileMode,
                            null, schemaInstallMode);
        }
    }


    /**
     * Open an existing database.
     */
    public static com.zenvenix.Database open(String name, int openFlags,
                                HashMap databaseProps) {
        if (name == null)
            Utilities.throwNullArgumentException("Database", "open", "name");

        ObjectManager om = ObjectManager.assureCurrent();
        Database db;
        synchronized (om) {
            // alreadyOpen tells whether the database was already open in this session; exported
            // references are localized only on a first open, so reopening does not repeat that
            // work.
            db = om.sv.openDatabase(name, openFlags, databaseProps);
            if (!db.alreadyOpen) {
                om.localizeExportedObjectReferences(db);
            }
        }
        return db;
    }

    /**
     * Open the Database again.
     */
    public com.zenvenix.Database open(int openFlags) {

        synchronized (om.checkCurrent()) {
            // The server's answer replaces alreadyOpen, which then decides whether references are
            // localized below.
            alreadyOpen = serverOpenDatabaseByID(openFlags);

            if (!alreadyOpen) {
                om.localizeExportedObjectReferences(this);
            }
        }

        return this;
    }

    public abstract boolean serverOpenDatabaseByID(int flags);


    /**
     * Returns false only when the mode lookup throws DatabaseNotOpenException; any mode that is
     * returned counts as open.
     */
    public boolean isOpen() {
        synchronized (om.checkCurrent()) {
            try {
                getOpenModeInternal();
                return true;
            } catch (DatabaseNotOpenException dbnox) {
                return false;
            }
        }
    }

    /**
     * Reuses the cached mode while the same transaction is current and a mode is set; otherwise it
     * records the current transaction and asks the server. Because tx is stored before the server
     * call, a call that throws leaves openMode at notOpen, so the next lookup asks the server
     * again.
     */
    private int getOpenModeInternal() {
        if (tx != null && tx == om.tx && openMode != notOpen)
            return openMode;
        // We are in a different context. Clear the context.
        openMode = notOpen;
        tx = om.tx;

        openMode = serverDatabaseOpenMode();

        return openMode;
    }

    public abstract int serverDatabaseOpenMode();

    /**
     * getOpenModeInternal reuses this value only while the stored tx is still the session's
     * current transaction.
     */
    void setOpenModeInternal(int inMode) {
    openMode = inMode;
    }

    /**
     * Close the Database (without retaining object references)
     */
    public void close () {
        close (false);
    }

    /**
     * Close the Database. Parameter retainObjectReferences determines
     * whether the objects of this database are retained in the cache.
     */
    public void close (boolean retainObjectReferences) {

        // The order matters: the server closes first, then the cache drops this database's objects
        // (keeping references if retainObjectReferences is true), and the mode is reset last so
        // the next query goes to the server.
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction();
            om.checkDatabaseCloseRetainArgument(retainObjectReferences);

            serverClose();
            om.forgetObjectsInDatabase(this, false, retainObjectReferences);
            openMode = notOpen;
        }
    }

    public abstract void serverClose();


    /**
     * Destroy the database.
     */
    public void destroy () {
        // Works like close, but passes true as the second argument to forgetObjectsInDatabase and
        // never keeps object references.
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction();
            serverDestroy();
            om.forgetObjectsInDatabase(this, true, false);
            openMode = notOpen;
        }
    }

    public abstract void serverDestroy();

    /**
     * Returns the pathname of the database.
     */
    public String getPath() {
        return name;
    }


    /**
     * Returns the number of bytes used for storing this database.
     */
    public long getSizeInBytes() {
        synchronized (om.checkCurrent()) {
            // The size can only be read inside a transaction.
            Transaction.assureTransaction();
            return serverGetSizeInBytes();
        }
    }

    public abstract long serverGetSizeInBytes();


    /**
     * Return the open mode
     */
    public int getOpenMode() {
        synchronized (om.checkCurrent()) {
            return getOpenModeInternal();
        }
    }


    /**
     * Creates a named root that refers to an object.
     * The root may not already exist.
     */
    public void createRoot(String name, Object value) {
        // The name is checked before locking, so a null name fails without touching the session.
        if (name == null)
            Utilities.throwNullArgumentException("Database", "createRoot", "name");

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(7);

            try {
                // A successful read means the root exists; either not-found exception means the
                // name is free, and control falls through to create it.
                getRoot(name);
                // didn't get ObjectNotFound, (or DatabaseRootNotFound) therefore
                //   it exists
                throw new DatabaseRootAlreadyExistsException(
                     "Database root "+name+" already exists.");
            } catch (DatabaseRootNotFoundException denf) {
            } catch (ObjectNotFoundException onf) {
            }
            // verifyRootSetValue may migrate the value into this database before its reference is
            // encoded.
            serverCreateRoot(name, verifyRootSetValue(name, value));
        }
    }

    /**
     * Destroy a named root.
     */
    public void destroyRoot(String name) {
        if (name == null)
            Utilities.throwNullArgumentException("Database", "destroyRoot", "name");

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(7);

            serverDestroyRoot(name);
        }
    }

    public abstract void serverCreateRoot(String name, byte rootValue[]);

    public abstract void serverDestroyRoot(String name);


    // Makes the value persistent in this database if needed and returns
    //   its encoded reference.
    private byte[] verifyRootSetValue(String name, Object value) {
        om.assureTransactionCompatible(7);

        // A null value skips the persistence and database checks and goes straight to encoding.
        if (value != null) {
        boolean isPersistent = om.isPersistentObject(value);
        // A non-immediate value that is not yet persistent is migrated alone, without its
        // referents, into the default cluster of this database's default segment; an immediate
        // value that is persistent is evicted through ObjectStore.evict(value, 3).
        if (!om.isImmediateObject(value, true)) {
            if (!isPersistent) {
            ObjectStore.migrate(value,
               getDefaultSegment().getDefaultCluster(),
               false   // don't recurse.
                );
            isPersistent = true;
            }
        } else { // immediate object
            if (isPersistent)
            ObjectStore.evict(value, 3);
        }

        // A persistent value must live in this database; the error message gives its path,
        // segment, cluster and location to help diagnosis.
        if (isPersistent) {
            ObjectReference xobjRef = om.getObjRef(value);
            if (databaseId !=
                    ObjRefUtils.getDatabaseId(xobjRef)) {

            throw new DatabaseException(
                "Attempt to associate an object with a database root " +
                "in a different database.\n" +
                "The object of type " +
                 ObjRefUtils.typeString(xobjRef)+
                " in database \"" + of(value).getPath() + "\", segment " +
                  Segment.of(value).getSegmentId() + "\", " +
                  "cluster "  + Cluster.of(value).getClusterId() + ", " +
                  "location "+ xobjRef.getLocation() +
                ", was being associated with the database root " +
                "named \"" + name +
                "\" in database \"" + getPath() + "\"." );
            }
            // When om.product is 3, the value is also exported with -1 as the option.
            if (om.product == 3) {
            om.exportObject(value, -1);
            }
        }
        }
        // The buffer is sized by the session's referenceSize and filled from offset 0, with the
        // reference made relative to the default cluster.
        byte[] valueMref = new byte[om.objectAccess.referenceSize];
        om.putJavaReference(valueMref, 0, value,
            (com.zenvenix.imp.Cluster)getDefaultSegment().getDefaultCluster(),
            true);
        return valueMref;
    }

    /**
     * Get the object a named root refers to.
     */
    public Object getRoot(String name) {
        if (name == null)
            Utilities.throwNullArgumentException("Database", "getRoot", "name");

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(6);

            // The server returns the encoded reference, which is decoded from offset 0 into a Java
            // object.
            byte [] mObjRef = serverGetRoot(name);
            return om.getJavaReference(mObjRef, 0);
        }
    }

    /**
     * Set a named root.
     */
    public void setRoot(String name, Object value) {
        if (name == null)
            Utilities.throwNullArgumentException("Database", "setRoot", "name");

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(7);

            // Reading the root first means any exception from getRoot other than
            // ObjectNotFoundException ends the call before serverSetRoot; ObjectNotFoundException
            // is ignored.
            try {
                getRoot(name);
            } catch (ObjectNotFoundException xnf) {
            }
            serverSetRoot(name, verifyRootSetValue(name, value));
        }
    }


    public abstract byte[] serverGetRoot(String name);

    public abstract void serverSetRoot(String name, byte[] value);

    /**
     * Enumerates root names.
     */
    public com.zenvenix.DatabaseRootEnumeration getRoots() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(6);

            // Wraps the server's enumeration of root names.
            return new DatabaseRootEnumeration(serverGetRoots());
        }
    }

    public abstract Enumeration serverGetRoots();

    public abstract Enumeration serverGetRootValues();


    /**
     * Creates a new segment in this database.
     */
    public com.zenvenix.Segment createSegment() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(7);
            // A new segment enters the cache at once, so later lookups of its id return this same
            // object.
            Segment seg = serverCreateNewSegment();
            segments.put(seg.segmentId, seg);
            return seg;
        }
    }

    public abstract Segment serverCreateNewSegment();


    /**
     * Get a segment. A nonexistent segment does not return null.
     */
    public com.zenvenix.Segment getSegment (int segmentId) {

        com.zenvenix.Segment result;
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            // Negative ids are rejected here, before any server call.
            if (segmentId < 0)
            throw new SegmentNotFoundException(
                "Segment " + segmentId + " in database \"" +
                getPath() + "\" was not found.");
            result = getSegmentInternal(segmentId);
        }
        return result;
    }


    public com.zenvenix.Segment getSegmentInternal (int segmentId) {
        // The server check runs on every lookup, even when the segment is already cached.
        serverCheckSegment(segmentId);
        return getSegmentObject(segmentId);
    }

    public abstract boolean serverCheckSegment(int segmentId);

    com.zenvenix.Segment getSegmentObject(int segmentId) {
    // Fills the cache on a miss: the first lookup of an id builds its handle through the server
    // and stores it, and later lookups return that same object.
    synchronized (om) {
        Segment result = (Segment)segments.get(segmentId);

        if (result == null) {
            result = serverCreateExistingSegment(segmentId);
            segments.put(segmentId, result);
        }
        return result;
    }
    }

    public abstract Segment serverCreateExistingSegment(int segmentId);

    /**
     * Get the default segment.
     */
    public com.zenvenix.Segment getDefaultSegment() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            // The default id is resolved through getSegmentInternal, so the default segment is
            // cached too.
            return getSegmentInternal(serverGetDefaultSegmentId());
        }
    }

    public abstract int serverGetDefaultSegmentId();


    public void setDefaultSegment(com.zenvenix.Segment segment) {
        if (segment == null)
            Utilities.throwNullArgumentException("Database", "setDefaultSegment","segment");

        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            // This is an identity comparison, so a segment from any other Database object is
            // rejected.
            if (segment.getDatabase() != this)
                throw new IllegalArgumentException("Attempt to set the default segment of database " +
                                    name + " to a segment in a different database.");
            serverSetDefaultSegmentId(segment.getSegmentId());
        }
    }

    public abstract void serverSetDefaultSegmentId(int id);

    public com.zenvenix.Database getDatabase() {
        return this;
    }

    /**
     * Placement through a database means its default segment, and that segment's default cluster.
     */
    public com.zenvenix.Segment getSegment() {
        return getDefaultSegment();
    }

    public com.zenvenix.Cluster getCluster() {
        return getDefaultSegment().getDefaultCluster();
    }

    // Returns the session only while it is active.
    public Session getSession() {
        synchronized (om) {
            if (om.isActive())
                return om;
            return null;
        }
    }

    public static void evolveSchema(String dbName, String workdbName,
                                    PersistentTypeSummary summary) {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            // Schema evolution not supported in PSE and PSE Pro.
            int product = ObjectStore.whichProduct();
            if (product == 1 ||
                product == 2)
            throw new ObjectStoreException("Schema evolution is not " +
                            "supported in PSE and PSE Pro");
            if (dbName == null)
                Utilities.throwNullArgumentException("Database", "evolveSchema", "dbName");
            if (workdbName == null)
                Utilities.throwNullArgumentException("Database", "evolveSchema", "workdbName");
            if (summary == null)
                Utilities.throwNullArgumentException("Database", "evolveSchema", "summary");

            // Evolution runs outside transactions. Each type in the closure of the summary is
            // looked up through the schema manager, with the result discarded, before
            // serverEvolveSchema runs with both names.
            Transaction.assureNoTransaction();
            String typeNames[] = SchemaManager.closeOverTypeSummary(summary);
            for (int i = 0; i < typeNames.length; i++) {
                om.schemaManager.getClassAFTypeCode(typeNames[i]);
            }
            om.sv.serverEvolveSchema(dbName, workdbName);
        }
    }

    public com.zenvenix.DatabaseSegmentEnumeration getSegments() {
    synchronized (om.checkCurrent()) {

        om.assureTransactionCompatible(6);
        // The enumeration comes straight from the server, not from the segments cache.
        return serverGetSegments();
        }
    }

    public abstract com.zenvenix.DatabaseSegmentEnumeration serverGetSegments();

    public abstract void serverInstallTypes(int[] afTypeCodes, int[] avTypeCodes);


    /**
     * Unboxes each element, so every element must be an Integer; an empty vector gives an empty
     * array.
     */
    private int[] convertIntegerVector(Vector pvector) {
    int result[] = new int[pvector.size()];
    for(int i=0; i<result.length; i++) {
        result[i] = ((Integer)pvector.elementAt(i)).intValue();
    }
    return result;
    }

    public void installTypes(PersistentTypeSummary typeSummary) {
        synchronized (om.checkCurrent()) {
            // Forced type installation not supported in PSE and PSE Pro.
            int product = ObjectStore.whichProduct();
            if (product == 1 ||
                product == 2)
            throw new ObjectStoreException("Forced type installation is not " +
                            "supported in PSE and PSE Pro");

            // Both the transaction and this database must pass the compatibility check with
            // argument 7 before any type is resolved.
            om.assureTransactionCompatible(7);
            om.assureDatabaseCompatible(this, 7);
            String typeNames[] = SchemaManager.closeOverTypeSummary(typeSummary);
            int codes[] = new int[typeNames.length];

            Vector /* of Integer */ avTypeCodes = new Vector();

            // codes gets one entry per type, but avTypeCodes gets entries only for non-interface
            // types. For example, three types including one interface give arrays of length 3 and
            // 2.
            for (int i = 0; i < codes.length; i++) {
                codes[i] = om.schemaManager.getClassAFTypeCode(typeNames[i]);

                ClassInfo cinfo = om.schemaManager.getClassInfo(
                    codes[i]);
                Class xclass = null;
                try {
                // A class that the schema names but the JVM cannot load is reported as a
                // SchemaException.
                xclass = cinfo.getClassDescriptor();
                } catch (ClassNotFoundException cnfx) {
                    throw new SchemaException(cnfx.getMessage());
                }

                // Interfaces have no default AV type code.
                if (!xclass.isInterface()) {

                int avctxTypeCode = om.schemaManager.getDefaultAVTypeCode(codes[i]);
                avTypeCodes.addElement(new Integer(avctxTypeCode));
                }
            }

            serverInstallTypes(codes, convertIntegerVector(avTypeCodes));
        }
    }

  public void checkCurrent()
  {
    om.checkCurrent();
    }

  public int getDatabaseId()
  {
    return databaseId;
  }

  public int getJcppDatabaseId()
  {
    return databaseId;
  }

  public int getJcppSegmentId()
  {
    // A transient database reports TRANSIENT_DATABASE_ID (-3) as its segment id; any other
    // database gives -2.
    return databaseId == TRANSIENT_DATABASE_ID ? TRANSIENT_DATABASE_ID : -2;
  }


  public int getJcppClusterId()
  {
    // A transient database gives cluster id 0; any other database gives -2.
    return databaseId == TRANSIENT_DATABASE_ID ? 0 : -2;
  }


  public abstract MutatingObjRef serverExportObject(ObjectReference ref, int
  options);

  public abstract void serverDestroyObject(ObjectReference ref);


  /**
   * Acquires a lock on the database.
   *
   * @param lockType how long the lock is held.
   * @param lockMode the kind of lock.
   */
  public void acquireLock(int lockType, int lockMode)
  {
    // The arguments are validated before locking, and lockType is also the value given to the
    // transaction compatibility check.
    ObjectManager.checkAcquireLockArguments(lockType, lockMode, "Database");

    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible(lockType);
      // lockType and lockMode go to the server in that order.
      serverAcquireLock(lockType, lockMode);
    }
  }

  public abstract void serverAcquireLock(int lockMode, int waitFlag);


  /**
   * Affiliates this database with another database (target database).
   * <p>
   * @param targetDatabase the database to be affiliated with this database.
   * @param twoWay true if the affiliation is two-way, false otherwise.
   */
  public void affiliate(com.zenvenix.Database targetDatabase, boolean twoWay)
  {
    if (targetDatabase == null)
      Utilities.throwNullArgumentException("Database", "affiliate", "targetDatabase");

    synchronized (om.checkCurrent())
    {
      // The cast assumes the target belongs to this implementation; another subclass of
      // com.zenvenix.Database throws ClassCastException.
      Database impdb = (Database)targetDatabase;
      // Both handles must come from the same session; only the target's id is passed to the
      // server.
      if (om != impdb.om)
      {
        throw new IllegalArgumentException("Attempt to affiliate this database with a " +
                "target database object from another session.");
      }
      int targetDbid = impdb.getDatabaseId();
      serverAffiliate(targetDbid, twoWay);
    }
  }

  public abstract void serverAffiliate(int targetDbid, boolean twoWay);


  /**
   * Returns an iterator of affiliated databases.
   * <p>
   * @return an iterator containing a list of affiliated databases.
   */
  public java.util.Iterator getAffiliatedDatabases()
  {
      synchronized (om.checkCurrent())
      {
          return serverGetAffiliatedDatabases();
      }
  }


  public abstract java.util.Iterator serverGetAffiliatedDatabases();

  protected abstract Server getServer();



    /**
       Checks every segment of the database, reporting to out.
      */
     public boolean check(java.io.PrintStream out) {

         if (out == null) {
            Utilities.throwNullArgumentException("Database", "check", "out");
        }

        synchronized (om.checkCurrent()) {

             boolean checkStatus = true;

             // Evict any loaded objects
             //  to assure a clean evaluation
         ObjectStore.evictAll(3);

         // Every segment is checked even after one fails, so all problems reach out; the result is
         // false if any segment fails.
         for(com.zenvenix.DatabaseSegmentEnumeration e = getSegments(); e.hasMoreElements(); ) {
             if (!((Segment)(e.nextElement())).check(out)) {
                 checkStatus = false;
             }
         }
         out.flush();
         return checkStatus;

         }
     }



   //Shows the name and type of each root in a database
   void showRoots(java.io.PrintStream out, boolean showObjectIDFlag) {
     // Makes two passes. The first only counts roots to choose the heading (a count of 3 prints
     // "There are 3 roots:"), and then a fresh enumeration prints each root.
     com.zenvenix.DatabaseRootEnumeration re = getRoots();
     int count = 0;
     while(re.hasMoreElements()) {
       re.nextElement();
       count++;
     }
     //print roots info
     switch(count) {
       case 0:
         out.println("There are no roots.");
         break;
       case 1:
         out.println("There is one root:");
         break;
     default:
         out.println("There are " + count + " roots:");
     }
     out.println();
     //to print roots info
     if(count != 0) {
       re = getRoots();

       while(re.hasMoreElements()) {
         //Get root name
         String rootName = (String)re.nextElement();
         //Get object type
         String rootType = null;
         String rootOID = null;
         Object rootVal = null;
         boolean rootValFound = true;
         // If a root's object cannot be found, "(not found)" is printed for both type and OID; a
         // null value prints "(null)".
         try {
           rootVal = getRoot(rootName);
         }
         catch(ObjectNotFoundException onfe) {
           rootValFound = false;
         }
         if(!rootValFound) {
           rootType = "(not found)";
           rootOID = "(not found)";
         }
         else {
          if(rootVal == null) {
             rootType = "(null)";
             rootOID = "(null)";
          }
          else {
             // An unregistered type shows its stored type name; any other value shows its user
             // class name, and an OID that cannot be obtained prints "(?unknown?)".
             if(rootVal instanceof com.zenvenix.UnregisteredType)
               rootType = ((com.zenvenix.UnregisteredType)rootVal).getTypeName();
             else
               rootType = Utilities.userClassName(rootVal.getClass().getName());
             try {
               rootOID = ObjRefUtils.OIDString(ObjectManager.getObjectReference(rootVal));
             }
             catch(ObjectException ex) {
               rootOID = "(?unknown?)";
             }
        }
         }
         out.println("  Name: " + rootName);
         out.println("  Type: " + rootType);
         if(showObjectIDFlag) {
           out.println("  OID:  " + rootOID);
         }
         out.println();
       }
     }
   }


         /**
       Shows the roots and segments of the database.
      */
  public void show(java.io.PrintStream out,
                   boolean showObjectIDFlag,
                   boolean showObjectDataFlag,
                   Query showPositionQuery) {
    if (out == null) {
       Utilities.throwNullArgumentException("Database", "show", "out");
    }
    synchronized (om.checkCurrent()) {
      // Needs a transaction and an open database; loaded objects are evicted before anything is
      // printed.
      Transaction.assureTransaction();
      if (!isOpen()) {
       throw new DatabaseNotOpenException(this);
      }
      out.println();
      out.println("Database Name: " + getPath());
      out.println();
      ObjectStore.evictAll(3);
      // Roots show OIDs when either flag is set, the same way showObjectIDFlag is forced on for
      // segments below.
      showRoots(out, (showObjectDataFlag || showObjectIDFlag));
      // The base serverGetNDeadObjects returns -1, so the count prints only when a subclass
      // reports a positive number.
      int numDeadObjs = serverGetNDeadObjects();
      if (numDeadObjs > 0) {
         out.println();
         out.println("Destroyed Objects: " + numDeadObjs);
         out.println();
      }
      com.zenvenix.DatabaseSegmentEnumeration e = getSegments();
      // With no segments, the method prints a notice and returns before the final flush.
      if (!e.hasMoreElements()) {
          out.println("There are no segments.");
          out.println();
          return;
      }

      // Showing object data turns on object IDs as well.
      if (showObjectDataFlag) {
          showObjectIDFlag = true;
      }
      while (e.hasMoreElements()) {
          ((Segment)(e.nextElement())).showSeg(out,
            showObjectIDFlag,
            showObjectDataFlag,
            showPositionQuery);
      }
      out.flush();
    }
  }

    public Properties GC(Properties p) {
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction();

            // Collection runs only outside a transaction and only on a closed database.
            if (isOpen()) {
                throw new DatabaseOpenException(this);
            }
            return serverGC(p);
        }
    }
    public abstract Properties serverGC(Properties params);

    public Properties GC() {
        // An empty Properties passes no parameters.
        return GC(new Properties());
    }

    public abstract String[] serverGetSchemaClasses();

    public abstract int serverGetSchemaClassCount();

    public abstract String serverGetSchemaString();


    /**
     * Return the host name for this database.
     */
    public String getHostName() {
        synchronized (om.checkCurrent()) {
            // The host name can only be read inside a transaction.
            Transaction.assureTransaction();

            return serverGetHostName();
        }
    }

    public abstract String serverGetHostName();

    // returns numbers of dead obj.
    public int serverGetNDeadObjects() { return -1; }

    public void resync() {
        synchronized (om.checkCurrent()) {
            // Resync runs only outside a transaction and only on an open database, the opposite of
            // GC's open-state check.
            Transaction.assureNoTransaction();
            if(!isOpen()) {
                throw new DatabaseNotOpenException(this);
            }
            serverResync();
         }
     }

    public abstract void serverResync();

}
