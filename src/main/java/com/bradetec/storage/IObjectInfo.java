package com.bradetec.storage;

/**
 * Holds information about a stored object.
 */
public interface IObjectInfo {
    
    /**
     * Returns the class type of this object.
     * @return The object's class type.
     */
    public abstract int getClassType();
    
    /**
     * Returns the size of the object.
     * @return the size
     */
    public abstract int getSize();
    
}
