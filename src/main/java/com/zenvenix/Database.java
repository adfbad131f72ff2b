package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 *In ObjectStore, databases are containers that hold segments.
 * <p>
 * A <code>Database</code> object is a generic open database.
 * A database can support root names and be used for object allocation too.
 * <p>
 * To create a database, use one of the <code>create()</code> methods.
 * To open an existing database, use one of the <code>open()</code> methods.
 *
 * @see Transaction#current
 * @see Transaction#begin
 */
public abstract class Database extends Placement 
    implements ObjectStoreConstants
{
     /**
     * An enum value used to control user read access on a database.
     */
     public final static int ownerRead = 0400;  

     /**
     * An enum value used to control user write access on a database.
     */
     public final static int ownerWrite = 0200;  

     /**
     * An enum value used to control user execute access on a database.
     */
     public final static int ownerExecute = 0100;  

     /**
     * An enum value used to control group user read access on a database.
     */
     public final static int groupRead = 040;  

     /**
     * An enum value used to control group user write access on a database.
     */
     public final static int groupWrite = 020;  

     /**
     * An enum value used to control group user execute access on a database.
     */
     public final static int groupExecute = 010;  

     /**
     * An enum value used to control world user read access on a database.
     */
     public final static int otherRead = 04;  

     /**
     * An enum value used to control world user write access on a database.
     */
     public final static int otherWrite = 02;  

     /**
     * An enum value used to control world user execute access on a database.
     */
     public final static int otherExecute = 01;    

     /**
     * An enum value used to control all user read access on a database.
     */
     public final static int allRead  = (ownerRead | groupRead | otherRead);

     /**
     * An enum value used to control all user write access on a database.
     */
     public final static int allWrite = (ownerWrite | groupWrite | otherWrite);

     /**
     * An enum value used to control all user execute access on a database.
     */
     public final static int allExecute =
			 (ownerExecute | groupExecute | otherExecute);

     /**
      * Zero marks a database that is not open and differs from every open mode.
      */
     protected final static int notOpen = 0;
     /**
      * Open modes are whole codes passed as openMode, separate from the octal permission bits used
      * for dbMode.
      */
     public final static int openUpdate = 7;
     public final static int openReadOnly = 6;

      /* Open mode for multi-version concurrency control (MVCC). */
     public final static int openMVCC = 3;

     /**
     * Create a <code>Database</code> with the specified pathname and open mode.
     * @param path the name of the database to create.
     * @param openMode openMode of database.
     * @return a valid database object.
     * 
     * @see Database#create(String , int, HashMap)
     * @see Database#open
     * @see Transaction#begin
     */
     public static Database create(String path, int openMode)
     {
        // Same as the three-argument form with null options.
        return com.zenvenix.imp.Database.create(path, openMode, null);
     }

     /**
     * Create a <code>Database</code> with the specified pathname, open mode
     * and options.
     * @param path the path name of the database to create.
     * @param openMode openMode of database.
     * @param options the option information
     * @return a valid database object
     * 
     * @see Database#create(String , int)
     * @see Database#open
     */
    public static Database create(String path, int openMode, HashMap options) {
        // The two-argument form passes null here, so null must be accepted as no options.
        return com.zenvenix.imp.Database.create(path, openMode, options);
    }

    /**
     * Create a <code>Database</code> with the specified path
     * name, open mode, and database mode.
     * @param path the name of the database to create,
     * @param openMode openMode of database
     *  which can get either openUpdate or openReadOnly.
     * @param dbMode database permission mode.
     * The following flags may be orred together to
     * change the protection mode for the new database.
     *
     * <pre>
     *    Database.ownerRead, Database.ownerWrite,
     *    Database.ownerExecute
     *    Database.groupRead, Database.groupWrite,
     *    Database.groupExecute
     *    Database.otherRead, Database.otherWrite,
     *    Database.otherExecute
     * </pre>
     *
     *   <UL>
     *     <LI> owner: the current user.</LI>
     *     <LI> group: a set of members of the current group.</LI>
     *     <LI> other: All.</LI>
     *  </UL>
     *
     * @return a valid database object
     * 
     */
     public static Database create(String path, int openMode, int dbMode) {
        // dbMode is the permission constants ORed together, e.g. ownerRead|ownerWrite|groupRead is
        // 0640 octal, 416 decimal; allRead is 0444, 292.
        return com.zenvenix.imp.Database.create(path, openMode, dbMode);
    }

     /**
     * Returns an open database given its path
     * name. The open mode should be either
     * <code>openUpdate</code> or <code>openReadOnly</code>.
     * <p>
     * <code>Database.open(name, <i>mode</i>)</code> is equivalent to
     *  <code>Database.open(name, <i>mode</i>, null)</code>.
     *
     * @param name the path name of the database.
     * @param openMode the mode open. A database can be opened in the mode of
     *  openUpdate or openReadOnly.
     * @see Database#open(String, int, HashMap)
     */
    public static Database open (String name, int openMode) {
        // Same as the three-argument open with null options.
        return com.zenvenix.imp.Database.open(name, openMode, null);
    }

     /**
     * Returns an open database given its path name, open mode and options.
     * @param name the path name of the database.
     * @param openMode the mode open.
     * @param options the option information
     */
    public static Database open (String name, int openMode, HashMap options) {
        // Null options is what the two-argument open passes.
        return com.zenvenix.imp.Database.open(name, openMode, options);
    }

     /**
     * Returns this database opened in the specified openMode.
     */
     public abstract Database open(int openMode);

     /**
     * Returns true if this object is a valid handle to an open
     * database.
     * 
     */
     public abstract boolean isOpen();

     /**
     * Close a database.
     * @param hardFlush if true, then the data in the database is flushed out
     * from the local cache to permanent storage.
     * <p>
     * 
     * @see Database#close()
     */
     public abstract void close(boolean hardFlush);

     /**
     * Close a database.
     * 
     */
     public abstract void close();

     /**
     * Destroy a database and the object structures in the
     * database.
     * <p>
     * 
     */
     public abstract void destroy();

     /**
     * Return the path of the database.
     * 
     */
     public abstract String getPath();

     /**
     * Return the size of this database in bytes.
     * 
     */
     public abstract long getSizeInBytes ();

     /**
     * Returns the open mode of this database.
     * 
     * @see Database#open
     */
     public abstract int getOpenMode ();

     /****  R O O T   S T U F F  ***********/
     /**
     * Retrieve an object given its root name in the database.
     * @param rootName a root name.
     * @return the object associated with the root.
     * 
     */
     public abstract Object getRoot(String rootName);

     /**
     * Associate a persistent object reference with a name of a root in a Database.
     * @param rootName root name.
     * @param newValue the new value of the root.
     * 
     */
     public abstract void setRoot(String rootName, Object newValue);

     /**
     * Create a root with the given name in this database, associated
     * with the given object.
     * @param rootName the associated root name.
     * @param newRoot the new persistent object as a root object.
     * 
     */
     public abstract void createRoot(String rootName, Object newRoot);

     /**
     * Destroy a root with the name rootName.
     * @param rootName the root name.
     * 
     */
     public abstract void destroyRoot(String rootName);

     /**
     * Returns an enumeration of all roots in this database.
     * @return the enumeration of all roots.
     * 
     */
     public abstract DatabaseRootEnumeration getRoots();

     /**
     * Creates a segment in a database.
     *
     * @see Database#getSegment
     * @see Database#getSegments
     *
     */
     public abstract Segment createSegment();

     /**
     * Returns
     * a segment in this database with the given id.
     * @param id the segment's id.
     * 
     *
     */
     public abstract Segment getSegment(int id);

     /**
     * Returns the default segment of this database.
     * @return the default segment of this database.
     * 
     */
     public abstract Segment getDefaultSegment();

     /**
     * Sets the default segment of this database.
     * @param aSegment the new segment of this database.
     * 
     */
     public abstract void setDefaultSegment(Segment aSegment);

     /**
     * Returns an enumeration of segments in this database.
     * @return the enumeration of all segments in this database.
     * 
     */
     public abstract DatabaseSegmentEnumeration getSegments();

     public static Database of(Object obj)
     {
         if (obj == null){
             Utilities.throwNullArgumentException("Database", "of", "object");            
         }
        // ObjectManager resolves the database from where obj is stored.
        return ObjectManager.databaseOf(obj);
    }

     /**
     * Acquires a lock on this database.
     * @param type the type of lock to acquire.
     * @param duration how long to wait for the lock.
     */
     public abstract void acquireLock(int type, int duration);

     /**
     * Affiliates this database with dBase if the second parameter is true
     * and severs the affiliation if the second parameter is false.
     * @param dBase the database for which affiliation is established or unestablished.
     * @param flag whether or not a link is established or unestablished.
     * 
     */
     public abstract void affiliate(Database dBase, boolean flag);

     /**
     * Returns an iterator over databases with which this database
     * is affiliated.
     * @return an iterator over affiliated databases.
     * 
     */
     public abstract Iterator getAffiliatedDatabases();

     /** Checks this database.
      * @param output the stream to give output to
      * @return <code>true</code> if the database was ok, <code>false</code> otherwise
      * 
      */
    public abstract boolean check (PrintStream output);

     /**
      * This method prints out a description of this database to the given output stream.
      * The name is ignored.
      * @see #show(PrintStream, boolean, boolean)
      */
    public void showDB(String name, PrintStream output, boolean allClusters, boolean showData) {
        // The name argument is ignored; output depends only on the stream and the two flags.
        show(output, allClusters, showData);
    }

     /**
      * This method prints out a description of this database to the given output stream.
      * @param output the stream to show the result on.
      * @param allClusters show the content of non-empty clusters if true.
      * @param showData show the value of the fields of any object in the database.
     * 
     */
    public void show (PrintStream output, boolean allClusters, boolean showData) 
    {
    	 // A null query shows every object.
    	 show (output, allClusters, showData, null);
     }

    /**
     * Print out a description of this database to the specified
     * output stream.
     * @param output the stream to show the result on.
     * @param allClusters show the content of non-empty clusters if true.
     * @param showData show the value of the fields of any object in the database.
     * @param queries Only instances of objects 
     * that satisfy this query will be shown. If this parameter is null 
     * then all objects will be shown.
     * */
    public abstract void show (PrintStream output, boolean allClusters, boolean showData, Query queries) ;

    /**
     * Garbage collects the database.
     * @return a summary of the GC for the call.
     * 
     */
    public abstract Properties GC(Properties options);

    /**
     * GC without options; both forms return a summary as Properties.
     */
    public abstract Properties GC();

    public abstract void installTypes(PersistentTypeSummary types);
    /**
     * Evolves the schema of the named database.
     */
    public static void evolveSchema(String dbName,String schemaName, PersistentTypeSummary types) {
        // Takes database and schema names rather than a Database instance.
        com.zenvenix.imp.Database.evolveSchema(dbName,schemaName,types);
    }
    
    public abstract String getHostName();

    public abstract void resync();

    /**
     * Protected, so instances come from create() or open(), not from application code.
     */
    protected Database ()
    {
    }
}
