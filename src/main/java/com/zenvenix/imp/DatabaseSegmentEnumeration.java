package com.zenvenix.imp;

import java.util.NoSuchElementException;

/**
 * Enumerates the segments of a database, given their ids. Each element is
 * the database's one Segment object for that id.
 */
public class DatabaseSegmentEnumeration extends com.zenvenix.DatabaseSegmentEnumeration
{
    private Database db;
    private int[] ids;
    private int next = 0;

    /**
     * The segments are obtained from db, which keeps one Segment object per id for its
     * session om.
     */
    public DatabaseSegmentEnumeration(ObjectManager om, Database db, int[] ids)
    {
        this.db = db;
        this.ids = ids;
    }

    public boolean hasMoreElements()
    {
        return next < ids.length;
    }

    public Object nextElement()
    {
        if (next >= ids.length)
            throw new NoSuchElementException();
        return db.getSegmentObject(ids[next++]);
    }
}
