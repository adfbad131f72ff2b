/*
 * Gives one session access to one database file, while every session opening the same file shares
 * a single StorageObject. A static DatabasesTable keyed by canonical path holds the shared
 * storage, a per-path lock object and an open count. openDatabase and createDatabase set or join
 * the storage and raise the count; closeDatabase lowers it and closes the storage once it reaches
 * zero; destroyDatabase resets both. init must run before opening or creating, since its schema
 * manager and object access are handed to each new StorageObject.
 */
package com.zenvenix.imp.sonic;

import com.zenvenix.DatabaseAlreadyExistsException;
import com.zenvenix.DatabaseException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Object table of a session. Delegates to a storage object that is
 * shared by all sessions having the same database file open.
 */
public class ObjectTable
{

  /**
   * Static, so every ObjectTable shares it. Paths are canonicalized first, so different spellings
   * of one file meet the same entry.
   */
  private static DatabasesTable m_databases;

  /**
   * This is null while this session has no database open. Most methods forward to it unchecked and
   * would then throw a NullPointerException.
   */
  private StorageObject m_storageObject;
  private String m_dataFilePathname;
  
  private SchemaManager m_schemaManager;
  private ObjectAccess8ByteObjRefFormat m_objectAccess;
  
  /**
   * Kept per session rather than in the shared storage, and 0 until databaseSetHeader runs.
   */
  private long m_databaseHeaderOID;

  static {
    m_databases = new DatabasesTable();
  }
 

  public ObjectTable()
  {
  }  
  
  
  
  public void init(SchemaManager schemaManager, ObjectAccess8ByteObjRefFormat objectAccess, Properties initParams) {

    m_schemaManager = schemaManager;
    m_objectAccess = objectAccess;

  }

  public static void getMetrics(Properties metrics) {
    // Static: the metrics come from the shared table rather than from any one session.
    m_databases.getMetrics(metrics);
  }


  long allocateObject (int amt, int aft, int locatorCount) throws IOException {
    return m_storageObject.allocateObject(amt, aft, locatorCount);
  }


  void deleteObject (long oid, boolean allowPropagate) throws IOException {
    m_storageObject.deleteObject(oid, allowPropagate);
  }
  
  int getObjectSize (long oid) throws IOException {
    return m_storageObject.getObjectSize(oid);
  }
 
  void readObject (long oid, byte[] buf, int size) throws IOException {
    m_storageObject.readObject(oid, buf, size);
  }
 
  void writeObject (long oid, int aft, byte[] buf, int size, int locatorCount) throws IOException {
    // Runs before each write. It is empty here, and a subclass can override it to add a check.
    checkWrite();
    m_storageObject.writeObject(oid, aft, buf, size, locatorCount);
  }
 
	protected void checkWrite() { }



  /**
   * Starts a transaction.
   */
  void begin ( int type ) {
    // Here and in commit and abort, transaction calls do nothing when no database is open.
    if (m_storageObject != null)
      m_storageObject.begin ( type);
  }

  /**
   * Commits the transaction.
   */
  void commit () throws IOException {
    if (m_storageObject != null)
      m_storageObject.commit();
  }

  /**
   * Aborts the transaction.
   */
  void abort () throws IOException {
    if (m_storageObject != null)
      m_storageObject.abort();
  }

  
  
  void openDatabase (String path, boolean openForWrite, HashMap dbOptions, int openTimeoutInSeconds, boolean recover)
  throws IOException {

    // A session holds at most one storage, so opening a second database while one is open fails.
    if (m_storageObject != null)
      throw new DatabaseException("Opening multiple databases in one session is not supported.");

    m_dataFilePathname = new File(path).getCanonicalPath();


    // Locking the per-path object makes the count check, open and registration one step, so two
    // sessions opening the same file at once cannot both create a storage.
    synchronized (m_databases.getSynchObject(m_dataFilePathname)) {

      // A count of 0 means no session has this file open, so this session builds and opens the
      // storage.
      if (m_databases.getCounter(m_dataFilePathname) == 0) {
      
        m_storageObject = new StorageObject();
        m_storageObject.init(m_schemaManager, m_objectAccess, null);


        // Actual opening of the database
        try {
          m_storageObject.openDatabase (m_dataFilePathname, openForWrite, dbOptions, openTimeoutInSeconds, recover);
        } catch (IOException e) {
          // Clearing the field on failure leaves the session closed and free to try again, and the
          // count is not raised.
          m_storageObject = null;
          throw new ObjectStoreException (e.getMessage());
        }
        catch (DatabaseException e) {
          m_storageObject = null;
          throw e;
        }


        m_databases.setStorage(m_dataFilePathname, m_storageObject);
      }
      else {
        // As StorageObject.openDatabase does, a session already inside a transaction takes the
        // lock, and for an update the storage transaction, with that transaction's type. If that
        // fails, the session stays closed.
        StorageObject shared = m_databases.getStorage(m_dataFilePathname);
        if (Transaction.inTransaction())
          shared.begin(((Transaction)Transaction.current()).type);
        m_storageObject = shared;
      }

      
      // The count is raised only after success in either branch; closeDatabase lowers it.
      m_databases.incCounter(m_dataFilePathname);

    }
    
  }
 
  void closeDatabase() throws IOException {
    // Closes on behalf of the session that ObjectManager reports as current.
    closeDatabase(ObjectManager.getCurrent());
  }
 
  void closeDatabase(Session session) throws IOException {
    // Closing when nothing is open does nothing.
    if (m_storageObject == null)
      return;


    synchronized (m_databases.getSynchObject(m_dataFilePathname)) {

      // Only the last session to close shuts the storage down, passing its own session, and clears
      // the table entry. Earlier closers just drop their own reference below.
      if ( m_databases.decCounter (m_dataFilePathname) == 0) {

        m_storageObject.closeDatabase(session);
        
        m_databases.setStorage(m_dataFilePathname, null);
        
      }
    }

    m_storageObject = null;
    
  }

  void resync() {
    
		//
    // Nothing to do
		//

  }
  
  void createDatabase (String path, HashMap dbOptions) throws IOException {

  
    // Creation needs a session with nothing open, and an existing file is refused before any
    // locking.
    if (m_storageObject != null)
      throw new DatabaseException("Creating a database while a database is open is not supported.");

    File dbFile = new File(path);
    if (dbFile.exists())
      throw new DatabaseAlreadyExistsException(path);
    m_dataFilePathname = dbFile.getCanonicalPath();

 
    synchronized (m_databases.getSynchObject(m_dataFilePathname)) {

    
      m_storageObject = new StorageObject();
      m_storageObject.init(m_schemaManager, m_objectAccess, null);


      // Actual creation of the database
      try {
        m_storageObject.createDatabase(m_dataFilePathname, dbOptions);
      } catch (IOException e) {
        m_storageObject = null;
        throw new ObjectStoreException (e.getMessage());
      }
      catch (DatabaseException e) {
        m_storageObject = null;
        throw e;
      }


      // The new storage is registered and counted as opened by this session, as after a successful
      // openDatabase.
      m_databases.setStorage(m_dataFilePathname, m_storageObject);


      m_databases.incCounter(m_dataFilePathname);

    }
  
  }

  String getPathname() {
    return m_storageObject.getPathname();
  }
  
  void destroyDatabase() throws IOException {
  
    // Under the same lock, the count is reset rather than lowered, and the table entry is set to
    // null.
    synchronized (m_databases.getSynchObject(m_dataFilePathname)) {


      m_storageObject.destroyDatabase();
      m_storageObject = null;
   
     
      m_databases.resetCounter(m_dataFilePathname);

      m_databases.setStorage(m_dataFilePathname, m_storageObject);

    }

  }

  long databaseGetSizeInBytes () {
    return m_storageObject.databaseGetSizeInBytes();
  }

  long databaseGetHeader () {
    return m_databaseHeaderOID;
  }
  

  void checkLive(long oid) {

    m_storageObject.checkLive(oid);
  }
  
  void databaseSetHeader (long oid) {
    m_databaseHeaderOID = oid;
  }
  
   
  ObjectReference getObjRef (long oid, Placement hint, MutatingObjRef ref) throws IOException {
    return m_storageObject.getObjRef(oid, hint, ref);
  }
  

  long nextValidOid(long oid) throws IOException {
    return m_storageObject.nextValidOid(oid);
  }  

  long nextValidOid(long oid, int[] sizes) throws IOException {
    return m_storageObject.nextValidOid(oid, sizes);
  }  

  public boolean hasLock(Session session) {
    return m_storageObject.hasLock(session);
  }

  /**
   * Called for array counts that were stored as 0xFFFF.
   */
  int getArrayElementCount (long oid, int aft) {
    // Reached from decodeObjRefArrayElementCount when a ref's 16-bit count holds the sentinel.
    return m_storageObject.getArrayElementCount(oid, aft);
  }

  Properties GC (Properties gcOptions) {
    return m_storageObject.GC(gcOptions);
  }

  public long getStorageOffset (long oid) {
    return m_storageObject.getStorageOffset(oid);
  }

	void doInstanceBecome (long oid1, long oid2) {
		// This always throws, as does upgradeComplete. getUpgradeType, getCounters and
		// getNDeadOTEs are fixed stubs that return 0 or do nothing.
		throw new Error("Used only for object schema upgrades.");
	}
	
	void upgradeComplete () throws IOException {
		throw new Error("Used only upgrades.");
	}
	
	int getUpgradeType () {
		return 0;
	}
	
	void getCounters (Properties props, boolean clear) {
	}
	
	int getNDeadOTEs() {
		return 0;
	}
	
	void validate(long oid, int aft) 
 		throws IOException {
   m_storageObject.validate(oid, aft);
 }


}
