package com.zenvenix.util;

/**
 * Key encoding a single 4Byte-value.
 * Keys of this format are identified by the tag: KEY_4BYTE.
 */
public class Key4Byte extends KeyFixedSizeType {
    /**
     * Every entry of this type takes exactly four bytes in a node, with no flag byte ahead of it.
     */
    private static final int SIZE = 4;

    /**
     * Construct a new object of this class.
     */
    // Users of this class should use the public static object KeyType.KEY_4BYTE
    protected Key4Byte(int ev) {
	super(ev);
    }

    /** 
     * Return the size of the key in bytes
     */
    public int size() {
	return SIZE;
    }
}
