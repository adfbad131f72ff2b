package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

/**
 * The interface implemented by every class whose instances can be stored
 * in a database. The runtime calls these methods; applications do not.
 * <p>
 * An implementing class keeps its <code>ObjectReference</code> in a
 * transient field and its state in a public transient byte field, and has a
 * public constructor taking a <code>ClassInfo</code>.
 *
 * @see IPersistentHooks
 * @see ClassInfo
 */
public interface IPersistent
{
    /**
     * Returns the object reference held for this object, or null if it is transient.
     */
    ObjectReference ODIgetRef();

    /**
     * Sets the object reference of this object.
     */
    void ODIsetRef(ObjectReference ref);

    /**
     * Returns the state byte. A negative state means the persistent fields are not loaded; bit 2
     * set means the object must be marked dirty before its fields change.
     */
    byte ODIgetState();

    /**
     * Sets the state byte.
     */
    void ODIsetState(byte s);

    /**
     * Reads the persistent fields of this object from the given GenericObject.
     */
    void initializeContents(GenericObject g);

    /**
     * Writes the persistent fields of this object to the given GenericObject.
     */
    void flushContents(GenericObject g);

    /**
     * Resets the persistent fields to their default values.
     */
    void clearContents();
}
