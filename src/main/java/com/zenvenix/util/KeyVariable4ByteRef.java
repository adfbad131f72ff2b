package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

/**
 * Variable-size key entry with 4-byte reference
 */
public class KeyVariable4ByteRef extends KeyVariableSizeType {
    /**
     * The value depends on the page size. Any page size other than 4096 or 8192 throws while the
     * class initializes, and that also breaks creation of the KeyType static fields. With the
     * 4-byte reference an entry is 1 + 4 + 23 = 28 bytes, or 1 + 4 + 55 = 60 bytes.
     */
    private static int computeFixedSize() {
	switch (BTreeImpl.PAGE_SIZE) {
	case 4096:
	    return 23;

	case 8192:
	    return 55;

	default:
	    throw new FatalInternalException("Illegal page size " + BTreeImpl.PAGE_SIZE);
	}
    } 

    // Key-value bytes held in the entry itself, after the overflow flag byte
    // and the 4-byte reference to the overflow key
    private static final int FIXED_SIZE = computeFixedSize();

    /**
     * Construct a new object of this class.
     */
    // Users of this class should use the public static objects provided
    public KeyVariable4ByteRef(int ev) {
	super(ev);
    }

    public ReferenceType REFTYPE() 
    {
	return ReferenceType.REF_4BYTE_LOCAL;
    }

    public int fixedSize() {
	return FIXED_SIZE;
    }
}
