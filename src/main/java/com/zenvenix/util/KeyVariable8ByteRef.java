package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

/**
 * Variable-size key entry with 8-byte reference
 */
public class KeyVariable8ByteRef extends KeyVariableSizeType { 
    /**
     * The value depends on the page size, and any other size throws during initialization. With
     * the 8-byte reference an entry is 1 + 8 + 19 = 28 bytes, or 1 + 8 + 51 = 60 bytes, the same
     * as the 4-byte variant.
     */
    private static int computeFixedSize() {
	switch(BTreeImpl.PAGE_SIZE) {
	case 4096:
	    return 19;
	case 8192:
	    return 51;
	default:
	    throw new FatalInternalException("Illegal page size " + BTreeImpl.PAGE_SIZE);
	}
    }
    // Key-value bytes held in the entry itself, after the overflow flag byte
    // and the 8-byte reference to the overflow key
    private static final int FIXED_SIZE = computeFixedSize();

    /**
     * Construct a new object of this class.
     */
    // Users of this class should use the public static objects provided
    public KeyVariable8ByteRef(int ev) {
	super(ev);
    }

    public ReferenceType REFTYPE()
    {
	return ReferenceType.REF_8BYTE_LOCAL;
    }

    public int fixedSize() {
	return FIXED_SIZE;
    }
}
