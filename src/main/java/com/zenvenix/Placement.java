package com.zenvenix;

/**
 * Where persistent objects are stored: a database, a segment of a database, or a cluster of a
 * segment.
 */
public abstract class Placement
{
    /**
     * The session that owns this placement, or null once it is no longer active.
     */
    public abstract Session getSession();

    /**
     * The database that contains this placement; a database returns itself.
     */
    public abstract Database getDatabase();
}
