package com.zenvenix.util;

/**
 * Key encoding a single 8Byte-value.
 * Keys of this format are identified by the tag: KEY_8BYTE.
 */
public class Key8Byte extends KeyFixedSizeType {
    /**
     * Every entry of this type takes exactly eight bytes in a node, with no flag byte ahead of it.
     */
    private static final int SIZE = 8;

    /**
     * Construct a new object of this class.
     */
    // Users of this class should use the public static object KeyType.KEY_8BYTE
    protected Key8Byte(int ev) {
	super(ev);
    }

    /** 
     * Return the size of the key in bytes
     */
    public int size() {
	return SIZE;
    }
}
