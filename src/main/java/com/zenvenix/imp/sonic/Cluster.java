package com.zenvenix.imp.sonic;

import com.zenvenix.ClusterException;
import com.zenvenix.imp.ObjectManager;

/**
 * A PSE cluster: each segment has exactly one cluster, with id THE_CLUSTER_ID, and its size is the
 * size of the whole database.
 */
public class Cluster extends com.zenvenix.imp.Cluster
{

public static final int THE_CLUSTER_ID = 0;

public void destroy () { throw new ClusterException ("Attempt to destroy the default cluster (there is only one cluster in PSE)."); }

public final void serverDestroy () { throw new ClusterException ("Destroying a cluster is not supported in the Pro version."); }

/**
 * Returns true iff this cluster is destroyed.  Not supported in PSE.
 */
public boolean isDestroyed () { return false; }

/**
 * Returns the size of the cluster in bytes.
 */
public long getSizeInBytes ()
    {
    // The cluster is the database!
    return ((com.zenvenix.imp.Database)segment.getDatabase ()).serverGetSizeInBytes ();
    }

/**
 * Acquire a lock on a cluster by locking its segment.
 */
public final void serverAcquireLock (int lockMode, int waitFlag)
    {
    // A cluster has no lock of its own, so locking it locks the whole segment.
    segment.serverAcquireLock (lockMode, waitFlag);
    }

Cluster (Segment seg, ObjectManager objMgr)
    {
    // Every cluster gets id 0, so the default-cluster lookups elsewhere always find this one.
    super (seg, THE_CLUSTER_ID, objMgr);
    }

}
