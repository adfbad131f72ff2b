package com.zenvenix.imp;

/**
 * A String field (type 9). An embedded String field holds at most the
 * number of chars given to makeEmbedded(int).
 */
public class StringField extends Field
{
    public StringField(String aName)
    {
	super(aName, (byte)9);
    }

    /**
     * Returns the maximum number of chars of an embedded String.
     */
    public int getMaxEmbeddedLength() {
	return embeddedLength;
    }

    /**
     * An embedded String takes a 2-byte length followed by 2 bytes per char. Otherwise the field
     * holds one reference.
     */
    public int getSize(int referenceSize) {
	if (embedded)
	    return 2 + 2 * embeddedLength;
	return referenceSize;
    }

    /**
     * A String is written as "[]o", since a String is stored as a one-dimensional array.
     */
    void encodeType(StringBuffer s, boolean isDatabaseField) {
	s.append("[]o");
    }
}
