package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * Static operations on persistent objects of the current session.
 */
public final class ObjectStore
{
    private ObjectStore() { }

    /**
     * Makes the persistent fields of obj readable in the current transaction. A transient
     * object, an array or an object already loaded is left as it is.
     */
    public static void fetch(Object obj)
    {
        ObjectManager.fetch(obj);
    }

    /**
     * Marks obj as modified in the current update transaction, so that commit writes it.
     */
    public static void dirty(Object obj)
    {
        ObjectManager.dirty(obj);
    }

    /**
     * Makes the transient obj persistent in the given database, segment or cluster at once.
     * Objects that obj references become persistent when obj is written at commit.
     */
    public static void migrate(Object obj, Placement where, boolean export)
    {
        ((ObjectManager)where.getSession()).migrate(obj, where);
    }

    /**
     * Deletes the persistent object obj from its database. A transient object is left alone.
     */
    public static void destroy(Object obj)
    {
        ObjectManager.destroy(obj);
    }

    /**
     * True when obj is stored in a database of its session.
     */
    public static boolean isPersistent(Object obj)
    {
        return ObjectManager.isPersistent(obj);
    }

    /**
     * Fetches obj; the arrays and strings it references are read in full when they are reached.
     */
    public static void deepFetch(Object obj)
    {
        ObjectManager.fetch(obj);
    }

    /**
     * The product: 2, the Pro version.
     */
    public static int whichProduct()
    {
        return 2;
    }

    /**
     * The mode in which the current session opens a database implicitly: 6 read-only or 7
     * update.
     */
    public static void setAutoOpenMode(int mode)
    {
        ObjectManager.assureCurrent().sv.setAutoOpenMode(mode);
    }

    /**
     * Drops the loaded state of obj, so that its next use reads it again.
     */
    public static void evict(Object obj, int mode)
    {
        ObjectManager.assureCurrent().evict(obj);
    }

    /**
     * Drops the loaded state of every object of the current session.
     */
    public static void evictAll(int mode)
    {
        ObjectManager.assureCurrent().evictAll();
    }

    /**
     * Creates a session and joins the calling thread to it.
     */
    public static void initialize(String name, java.util.Properties props)
    {
        Session.create(name, props).join();
    }
}
