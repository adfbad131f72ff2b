package com.zenvenix.imp;

import com.zenvenix.Placement;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * The storage engine of one session, as the runtime sees it. The engine subclass makes the
 * transactions and the buffers of objects, and serves databases and object locations.
 */
public abstract class Server
{
  protected ObjectManager om;

  protected Server(ObjectManager om)
  {
    this.om = om;
  }

  /**
   * Creates the database file and leaves the database open for update.
   */
  public abstract com.zenvenix.Database createDatabase(String name, int fileMode, HashMap props, int schemaInstallMode);

  /**
   * Opens a database by name; the result's alreadyOpen tells whether this session had it open.
   */
  public Database openDatabase(String name, int openFlags, HashMap props)
  {
    DatabaseIdAndMode info = new DatabaseIdAndMode();
    boolean alreadyOpen = serverOpenDatabase(name, openFlags, props, info);
    Database db = getDatabase(info.getDatabaseId(), name, info.getOpenMode());
    db.alreadyOpen = alreadyOpen;
    return db;
  }

  protected abstract boolean serverOpenDatabase(String name, int openFlags, HashMap props, DatabaseIdAndMode info);

  protected abstract Database getDatabase(int databaseId, String name, int openMode);

  public abstract void serverEvolveSchema(String dbName, String workdbName);

  /**
   * Throws an ObjectException when ref does not name a live object of its type.
   */
  public abstract void validate(ObjectReference ref);

  public void join() { }

  public void leave() { }

  public abstract int getPageSize();

  public abstract Transaction createTransaction(int type);

  public abstract GenericObject createGenericObject();

  /**
   * Fills temp with the placement, type and element count of the object stored at location.
   */
  public abstract ObjectReference getObjRef(long location, Placement place, MutatingObjRef temp);

  /**
   * The default cluster of the open database, or null.
   */
  public abstract Cluster getDefaultCluster();

  public abstract void setAutoOpenMode(int mode);

  public abstract void getCounters(Properties props, boolean reset);

  /**
   * Releases the open database of a session that is being terminated.
   */
  public abstract void terminate();

  /**
   * Turns a storage failure into an unchecked exception.
   */
  public void IOFailure(IOException e)
  {
    throw new com.zenvenix.ObjectStoreException("I/O failure: " + e.getMessage());
  }
}
