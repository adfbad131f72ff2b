package com.zenvenix.imp.sonic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 *
 * DatabasesTable keeps a mapping between database names and their storages.
 * Entries are created by {@link #getSynchObject(String)}; the storage of an entry may be changed with
 * {@link #setStorage(String, StorageObject)} and is returned by {@link #getStorage(String)}.
 *
 */
public class DatabasesTable
{
///////////////////////////////////////////////////////////////////////////////
//                                 PROPERTIES                                //
///////////////////////////////////////////////////////////////////////////////

// mapping between database names and their corresponding entries
HashMap m_table = new HashMap ();

/**
 * One entry per database name: the storage and a usage counter. The entry also serves as that
 * database's synchronization object.
 */
private class StorageEntry
    {
    StorageEntry() {}

    StorageObject m_storage = null;
    int m_counter = 0;
    }

///////////////////////////////////////////////////////////////////////////////
//                                  METHODS                                  //
///////////////////////////////////////////////////////////////////////////////

// Default constructor
DatabasesTable () {}


/**
 * Merge metrics of all storage objects.
 * <p>
 * Query all storages from <i>this</i> table and call each
 * of them to getMetrics(props), then output all accumulated measures
 * in provided <i>props</i> output variable in such a way, that
 * they represent numbers for <i>this</i> table.
 * <p>
 * This way, all metrics are merged for all of the storages, represented by this manager.
 *
 * @param props The output metrics accumulator.
 */
synchronized void getMetrics (Properties props)
    {
    StorageObject pso;
    for (Iterator it = m_table.keySet ().iterator (); it.hasNext ();)
	{
	pso = getStorage ((String)it.next ());
	// Names whose storage is null are skipped, so those databases add nothing to the metrics.
	if (pso != null)
	    pso.getMetrics (props);
	}
    }

/**
 * Gets synchronization object for the specified database name.
 * <p>
 * This will always return non-null value.
 * Note, that while you're performing some actions on the storage manager, you should be synchronized on the returned
 * object. Particular methods like {@link #incCounter} can be called outside of synchronized blocks, though, because
 * they are already synchronized too.
 *
 * @param dbName Name of the database, for which to get the synch object.
 * @return synchronization object for the requested database name.
 */
synchronized Object getSynchObject (String dbName)
	{
	StorageEntry osm = (StorageEntry)m_table.get (dbName);
	// create one, if it wasn't there yet
	if (osm == null)
	{
		osm = new StorageEntry ();
		m_table.put (dbName, osm);
	}
	// Entries are never removed, so repeated calls for the same name return the same lock object.
	return osm;  // so we simply return it
	}

/**
 * Atomically increments usage counter for the specified database.
 *
 * @param dbName Database name, for which to increment counter.
 * @return The new value, already incremented.
 */
synchronized int incCounter (String dbName)
    {
    // The entry must already exist through getSynchObject, or this call throws
    // NullPointerException. The same applies to the other per-name methods.
    StorageEntry osm = (StorageEntry)m_table.get (dbName);
    osm.m_counter++;
    return osm.m_counter;
    }

/**
 * Atomically decrements usage counter for the specified database.
 * <p>
 * If counter was 0, it becomes negative. Calls to incCounter and decCounter must match exactly.
 *
 * @param dbName Database name, for which to decrement counter.
 * @return The new value, already decremented.
 */
synchronized int decCounter (String dbName)
    {
    // This is not clamped at zero, so unmatched calls make the count negative, e.g. 0 becomes -1.
    StorageEntry osm = (StorageEntry)m_table.get (dbName);
    osm.m_counter--;
    return osm.m_counter;
    }

/**
 * Gets current counter value for the database with this name.
 *
 * @param dbName Name of the database for which to get the usage counter.
 * @return Usage count of current database.
 */
synchronized int getCounter (String dbName)
	{
	StorageEntry osm = (StorageEntry)m_table.get (dbName);
	return osm.m_counter;
	}

/**
 * Gets the storage object, associated with the specified database name.
 *
 * @param dbName Name of database for which to get the storage object.
 * @return Current storage object, associated with this database,
 */
synchronized StorageObject getStorage (String dbName)
    {
    StorageEntry osm = (StorageEntry)m_table.get (dbName);
    return osm.m_storage;
    }

/**
 * Resets counter to zero.
 */
synchronized void resetCounter (String dbName)
    {
    StorageEntry osm = (StorageEntry)m_table.get (dbName);
    osm.m_counter = 0;
    }

/**
 * Sets the storage object, associated with the specified database name.
 *
 * @param db The name of the database, which is going to be associated with new storage object.
 * @param st The new storage object. It is rather legal to pass null here.
 */
synchronized void setStorage (String db, StorageObject st)
    {
    StorageEntry osm = (StorageEntry)m_table.get (db);
    osm.m_storage = st;
    }
}
