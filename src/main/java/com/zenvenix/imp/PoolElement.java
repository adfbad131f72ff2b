package com.zenvenix.imp;

/**
 * An element of a pool of byte buffers, such as a GenericObject. The pool
 * links free elements through getNext/setNext.
 */
public interface PoolElement
{
    /**
     * Give the element a new buffer of size bytes.
     */
    void initialize(int size);

    PoolElement getNext();

    void setNext(PoolElement next);

    /**
     * Return the size of the element's buffer.
     */
    int getSize();

    /**
     * Set the length of the valid data in the buffer.
     */
    void setSize(int length);

    /**
     * Return the length of the valid data in the buffer.
     */
    int getLength();

    byte[] getData();

    void setData(byte[] buffer);

    /**
     * Return the data the pool keeps with the element, such as its owner.
     */
    Object getAuxData();

    void setAuxData(Object auxData);
}
