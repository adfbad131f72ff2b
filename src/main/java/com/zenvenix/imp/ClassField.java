package com.zenvenix.imp;

/**
 * A field that refers to another object: a reference to an instance of a
 * class (type 15) or of an interface (type 16), or a lazy reference
 * (type 18) that stores only the object's location.
 */
public class ClassField extends Field
{
    // The declared class or interface; null for a lazy reference.
    private String className;

    // The reference type of a lazy reference; null otherwise.
    private ReferenceType refType;

    /**
     * A reference to an instance of the named class, or of the named interface when
     * isInterface is true.
     */
    public ClassField(String aName, String className, boolean isInterface)
    {
	super(aName, isInterface ? (byte)16 : (byte)15);
	this.className = className;
    }

    /**
     * A lazy reference of type aRefType.
     */
    public ClassField(String aName, ReferenceType aRefType)
    {
	super(aName, (byte)18);
	this.refType = aRefType;
    }

    /**
     * Returns the declared class or interface name; null for a lazy reference.
     */
    public String getClassName() {
	return className;
    }

    public ReferenceType getReferenceType() {
	return refType;
    }

    public String getTypeName() {
	return (type == 18) ? refType.toString() : className;
    }

    /**
     * A lazy reference takes the size of its reference type. An embedded object takes the size
     * of its class, which the schema manager computes, so -1 is returned for it.
     */
    public int getSize(int referenceSize) {
	if (type == 18)
	    return refType.size();
	if (embedded)
	    return -1;
	return referenceSize;
    }

    /**
     * Writes "T" and the class name, or "S" and the interface name, ended by ';'. A lazy
     * reference is written as "L" (read back as an int) when it takes 4 bytes, otherwise as "h"
     * (a long).
     */
    void encodeType(StringBuffer s, boolean isDatabaseField) {
	if (type == 18)
	    s.append(refType.size() == 4 ? 'L' : 'h');
	else
	    s.append(type == 16 ? 'S' : 'T').append(className).append(';');
    }
}
