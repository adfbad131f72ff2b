package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * A handle on a persistent object that stays valid across transactions: it holds the object's
 * database, segment, cluster and location, and finds the object again in a later transaction.
 */
public class ExternalReference
{
    private Database database;
    private int segmentId;
    private int clusterId;
    private long location;

    /**
     * An empty reference, to be pointed at an object later.
     */
    public ExternalReference()
    {
    }

    /**
     * A reference to the persistent object obj.
     */
    public ExternalReference(Object obj)
    {
        setObject(obj);
    }

    public ExternalReference(Database db, int segmentId, int clusterId, long location)
    {
        this.database = db;
        this.segmentId = segmentId;
        this.clusterId = clusterId;
        this.location = location;
    }

    /**
     * Points this reference at the persistent object obj.
     */
    public void setObject(Object obj)
    {
        // null empties the reference, so that getObject returns null.
        if (obj == null) {
            database = null;
            return;
        }
        Cluster cluster = Cluster.of(obj);
        database = cluster.getDatabase();
        segmentId = cluster.getSegment().getSegmentId();
        clusterId = cluster.getClusterId();
        location = ObjectManager.getObjectReference(obj).getLocation();
    }

    /**
     * The referenced object, found in the current transaction of the database's session.
     */
    public Object getObject()
    {
        if (database == null)
            return null;
        return ((ObjectManager)database.getSession()).getObjectAt(location);
    }

    public long getLocation()
    {
        return location;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof ExternalReference))
            return false;
        ExternalReference ref = (ExternalReference)other;
        return database == ref.database && segmentId == ref.segmentId
            && clusterId == ref.clusterId && location == ref.location;
    }

    public int hashCode()
    {
        return (int)(location ^ (location >>> 32)) + 31 * segmentId + clusterId;
    }
}
