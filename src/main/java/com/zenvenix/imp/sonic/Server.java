/*
 * Builds the storage pieces of one session. The constructor makes an
 * ObjectAccess8ByteObjRefFormat, a SchemaManager over it and an ObjectTable initialised with both,
 * then installs the access and schema manager on om. Database creation and opening go through
 * static Database methods given this server. IOExceptions from the object table become
 * ObjectStoreException through IOFailure. currentDatabase feeds getDefaultCluster and is cleared
 * by terminate, and transaction ids are handed out in increasing order.
 */
package com.zenvenix.imp.sonic;

import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * The storage engine of one session: its object table, reference format and schema manager,
 * and the database it has open.
 */
public final class Server extends com.zenvenix.imp.Server
{
    ObjectTable objectTable;
    /**
     * The database whose cluster getDefaultCluster returns; null after terminate.
     */
    Database currentDatabase;
    SchemaManager schemaManager;
    HashMap databasesByName = new HashMap();
    int nextDatabaseId = 0;
    // 99: a database that is not open is not opened implicitly.
    int autoOpenMode = 99;

    /**
     * Last id handed out by allocateTransactionId; 0 means none yet, so the first id is 1.
     */
    private long lastTransactionId = 0;

    public Server(ObjectManager om, Properties props)
    {
        super(om);
        ObjectAccess8ByteObjRefFormat objectAccess = new ObjectAccess8ByteObjRefFormat(this);
        schemaManager = new SchemaManager(objectAccess);
        objectTable = new ObjectTable();
        // The table is initialised with the schema manager and access before the access is pointed
        // back at it, since each refers to the other.
        objectTable.init(schemaManager, objectAccess, props);
        objectAccess.setObjectTable(objectTable);
        om.objectAccess = objectAccess;
        om.schemaManager = schemaManager;
    }

    public com.zenvenix.Database createDatabase(String name, int fileMode, HashMap props, int schemaInstallMode)
    {
        // Creating the file yields its id, and Database.get then makes the object for that id,
        // opened for update.
        int id = Database.serverCreateDatabase(this, name, Database.openUpdate, props, om);
        return Database.get(this, id, name, Database.openUpdate, om);
    }

    protected boolean serverOpenDatabase(String name, int openFlags, HashMap props, com.zenvenix.imp.DatabaseIdAndMode info)
    {
        return Database.serverOpenDatabaseByName(this, name, openFlags, props, om, info);
    }

    protected com.zenvenix.imp.Database getDatabase(int databaseId, String name, int openMode)
    {
        return Database.get(this, databaseId, name, openMode, om);
    }

    public void serverEvolveSchema(String dbName, String workdbName)
    {
        throw new ObjectStoreException("Schema evolution is not supported in PSE or PSE Pro.");
    }

    public void validate(ObjectReference ref)
    {
        try {
            // Checks both the location and the type code the reference claims.
            objectTable.validate(ref.getLocation(), ref.getAFTypeCode());
        } catch (IOException e) { IOFailure(e); }
    }

    public int getPageSize()
    {
        // Read from the system property _PSEPageSize on each call, defaulting to 8192 (8*1024). A
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(System.getProperty("_PSEPageSize", "" + (8*1024)));
    }

    public com.zenvenix.imp.Transaction createTransaction(int type)
    {
        return new Transaction(this, type, om);
    }

    public com.zenvenix.imp.GenericObject createGenericObject()
    {
        return new GenericObject(om);
    }

    public ObjectReference getObjRef(long location, Placement place, MutatingObjRef temp)
    {
        try {
            return objectTable.getObjRef(location, place, temp);
        } catch (IOException e) { IOFailure(e); }
        // Not reached after an IOException, since IOFailure always throws.
        return temp;
    }

    public com.zenvenix.imp.Cluster getDefaultCluster()
    {
        // Null when no database is open.
        return currentDatabase == null ? null : currentDatabase.theSegment.theCluster;
    }

    public void setAutoOpenMode(int mode)
    {
        autoOpenMode = mode;
    }

    public void getCounters(Properties props, boolean reset)
    {
        // Class-wide metrics first, then this table's counters, which are passed the reset flag.
        ObjectTable.getMetrics(props);
        objectTable.getCounters(props, reset);
    }

    public void terminate()
    {
        try {
            // If closeDatabase throws IOException, IOFailure throws before the next line, so
            // currentDatabase is cleared only on success.
            objectTable.closeDatabase(om);
        } catch (IOException e) { IOFailure(e); }
        currentDatabase = null;
    }

    long allocateTransactionId()
    {
        // Pre-increment, so successive calls return 1, 2, 3 and so on.
        return ++lastTransactionId;
    }
}
