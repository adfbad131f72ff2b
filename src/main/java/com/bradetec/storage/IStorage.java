package com.bradetec.storage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * An interface for storage implementation.
 * <p>
 * The storage provides an object storage that can be committed and rolled back.
 * </p>
 * <p>
 * The storage allocates objects during a transaction. The allocated object key
 * is a long integer. Different implementations might have different 
 * restrictions (such as some range).
 * </p>
 * <p>
 * Currently there is (almost) no thread safety, if more than one thread 
 * is accessing the storage, the application is required to supply needed
 * synchronization.
 * </p>
 */
public interface IStorage {

    /** The storage format version. */
    public static final int STORAGE_VERSION = 2;
    

    /**
     * Allocates an object and returns the allocated object key.
     * 
     * @param classType The class type of the object.
     * 
     * @param objectType A type byte for the allocated object.
     * 
     * @param length The object length.
     * 
     * @return A key for the allocated object.
     * 
     * @throws IOException
     */
    public abstract long allocate( int classType, byte objectType, int length )
        throws IOException;

    /**
     * Update the data of an object.
     * 
     * @param dbkey The object key.
     * 
     * @param buffer The new data.
     * 
     * @param length The buffer length.
     * 
     * @throws IOException A ' the object was not found' exception will be thrown
     * if the the object do not exist.
     */
    public abstract void update( long dbkey, byte[] buffer, int offset, int length )
        throws IOException;
    
    /**
     * Deallocate the object that is associated with the object key.
     * The object data is set the 'deallocate' mark and its key to 
     * the old key. The object key will be returned by an allocate call.
     * An object with a 'deallocate' mark will not be returned by the
     * get methods.
     * 
     * @param dbkey
     * 
     * @return the object old length.
     * 
     * @throws IOException A ' the object was not found' exception will be thrown
     * if the the object do not exist.
     */
    public abstract long delete( long dbkey )
        throws IOException;
    
    /**
     * Retrieve the object that is associated with the object key.
     *  
     * @param dbkey The object key.
     * @param buffer The buffer where the object data is copied to.
     * @return an IObjectInfo obj.
     * 
     * @throws IOException
     */
    public abstract IObjectInfo get( long dbkey, byte[] buffer, int offset )
        throws IOException;

    /**
     * Retrieve the object's info that is associated with the object key.
     *  
     * @param dbkey The object key.
     * @return an IObjectInfo obj.
     * 
     * @throws IOException
     */
    public abstract IObjectInfo get( long dbkey )
        throws IOException;

    /**
     * Return a list of values of objectKey that exist inthe storage.
     * 
     * @return The list or empty array.
     * 
     * @throws IOException
     */
    public abstract long[] getList()
        throws IOException;
    
    /**
     * Return a list of values of objectKey that exist inthe storage
     * for storage of the given type.
     * 
     * @param type
     * @return The list or empty array.
     * @throws IOException
     */
    public abstract long[] getList( byte type )
        throws IOException;
    
    
    /**
     * Begins a transaction.
     * 
     * @throws IOException
     */
    public abstract void begin()
        throws IOException;
    
    /**
     * Commits a transaction.
     * A commited transaction is guarantee to last when the 
     * storage instance is reopened (or recovered).
     * 
     * @throws IOException
     */
    public abstract void commit()
        throws IOException;
    
    /**
     * Asks to rollback of the started transaction, if one started.
     * 
     * @throws IOException
     */
    public abstract void rollback()
        throws IOException;

    /**
     * Returns true when the storage has an active transaction.
     * @return tru if a transaction is active, false otherwise.
     */
    public abstract boolean hasTransaction();
    
    
    /**
     * @return true if storage is open.
     */
    public abstract boolean isOpen();
    
    /**
     * Open the storage.
     * 
     * @param name The name of the file to use.
     * @param createNew If this byte pool is created (true), and must not
     * exist yet, or must already exist (false).
     * @param params Params specific to the byte pool implementation.
     * @throws IOException
     */
    public abstract void open( String name, boolean createNew, 
            HashMap params )
        throws IOException;

    /**
     * Close the storage.
     * The storage state should be in a safe state to close.
     * @throws IOException
     */
    public abstract void close()
        throws IOException;

    /**
     * Close the storage (regardless if safe or not safe to close)
     * and deletes all data used by the storage.
     * @throws IOException
     */
    public abstract void destroy()
        throws IOException;
    
    /**
     * return the size of the storage.
     */
    public abstract long getStorageSize()
    	throws IOException;

    /**
     * Get internal metrics props of the database.
     * @param prefix a prefix to add to the metrics name.
     * @param props The properteis object to add the metrics to.
     */
    public abstract void getMetrics(Properties props, String prefix );

}
