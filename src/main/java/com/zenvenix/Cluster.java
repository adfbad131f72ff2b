package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;

/**
 *A <code>Cluster</code> represents an ObjectStore cluster.
 * <p>
 * A cluster is a storage location for objects within a segment.
 * 
 * @see Transaction
 * @see Segment
 */
public abstract class Cluster extends Placement
    implements ObjectStoreConstants
{
     /**
     * Destroy the cluster and all of the objects within the cluster.
     * 
     * @see Cluster#isDestroyed
     */
     public abstract void destroy();

     /**
     * Returns true if this cluster has been destroyed.
     * 
     * @see Cluster#destroy
     */
     public abstract boolean isDestroyed();

     /**
     * This method returns the cluster Id of this cluster.
     * @return a valid cluster Id.
     */
     public abstract int getClusterId();

     /**
     * Returns the segment that contains this cluster.
     * 
     */
     public abstract Segment getSegment();

     /**
     * Returns the number of bytes in the database given over to this cluster.
     * 
     */
     public abstract long getSizeInBytes();


     /**
      * Null is rejected before the lookup; ObjectManager finds the cluster from where obj is
      * stored.
      */
     public static Cluster of(Object obj)
     {
         if (obj == null){
             Utilities.throwNullArgumentException("Cluster", "of", "object");                                    
         }
        return ObjectManager.clusterOf(obj);
    }

     /**
     * Returns an iterator with all objects in this cluster.
     * @return An iterator with all objects in this cluster.
     * 
     * @see Cluster#getObjects(Class)
     */
     public abstract Iterator getObjects();

     /**
     * Returns an iterator with all objects of the specified class in this cluster.
     * @param c the class to be iterated.
     * @return An iterator with all objects in this cluster,
     * of the specified class,
     * or a subclass of the specified class.
     * 
     * @see Cluster#getObjects()
     */
     public abstract Iterator getObjects(Class c);

     /**
     * Acquires a lock on this cluster.
     * @param lockType the type of lock to acquire.
     * @param duration how long to wait for the lock.
     */
     public abstract void acquireLock(int lockType, int duration);

    /**
     * Protected, so only subclasses construct clusters; applications obtain them through of() or
     * the abstract API.
     */
    protected Cluster()
    {
    }
}
