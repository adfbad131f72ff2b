package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

/**
 * A part of a database that holds clusters of objects.
 */
public abstract class Segment extends Placement
{
    /**
     * The segment that stores the persistent object obj.
     */
    public static Segment of(Object obj)
    {
        if (obj == null)
            Utilities.throwNullArgumentException("Segment", "of", "object");
        return ObjectManager.segmentOf(obj);
    }

    public abstract int getSegmentId();

    public abstract Cluster getDefaultCluster();

    public abstract boolean isDestroyed();

    protected Segment()
    {
    }
}
