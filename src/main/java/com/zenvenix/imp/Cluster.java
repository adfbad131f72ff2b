/*
 * Gives a cluster's database and session through its segment, and guards object iteration and
 * locking through the session's object manager. Each guarded call synchronizes on the object that
 * checkCurrent returns and checks that the transaction is compatible before it acts. The server
 * work is left to subclasses.
 */
package com.zenvenix.imp;

import com.zenvenix.Session;
import java.util.Iterator;

/**
 * A cluster of a segment as the runtime sees it.
 */
public abstract class Cluster extends com.zenvenix.Cluster implements IPlacement
{
  protected Segment segment;
  int clusterId;
  protected ObjectManager om;

  protected Cluster(Segment seg, int clusterId, ObjectManager om)
  {
    this.segment = seg;
    this.clusterId = clusterId;
    this.om = om;
  }

  public int getClusterId()
  {
    return clusterId;
  }

  public com.zenvenix.Segment getSegment()
  {
    return segment;
  }

  public com.zenvenix.Database getDatabase()
  {
    return segment.getDatabase();
  }

  public Session getSession()
  {
    return segment.getSession();
  }

  public Iterator getObjects()
  {
    synchronized (om.checkCurrent()) {
      // Type 6 is the read-only transaction type, so iterating asks only for read access.
      om.assureTransactionCompatible(6);
      return new PersistentObjectIterator(this);
    }
  }

  public Iterator getObjects(Class c)
  {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(6);
      return new PersistentObjectIterator(this, c);
    }
  }

  public void acquireLock(int lockType, int lockMode)
  {
    // The arguments are checked before the session monitor is taken.
    ObjectManager.checkAcquireLockArguments(lockType, lockMode, "Cluster");
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(lockType);
      serverAcquireLock(lockType, lockMode);
    }
  }

  public abstract void serverDestroy();

  public abstract void serverAcquireLock(int lockMode, int waitFlag);
}
