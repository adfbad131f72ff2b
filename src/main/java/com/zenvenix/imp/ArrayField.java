package com.zenvenix.imp;

/**
 * An array field: dims dimensions of primitive elements, of references to a
 * class or interface, or of lazy references.
 */
public class ArrayField extends Field
{
    /**
     * The element type code: 1..8 for primitives, 15 class, 16 interface, 18 lazy reference.
     */
    private byte elementType;

    // The element class or interface name; null for primitive and lazy reference elements.
    private String elementClassName;

    // The reference type of lazy reference elements; null otherwise.
    private ReferenceType refType;

    private int dims;

    /**
     * An array of dims dimensions of the primitive type elementPrimType (1..8).
     */
    public ArrayField(String aName, byte elementPrimType, int dims)
    {
	super(aName, (byte)17);
	this.elementType = elementPrimType;
	this.dims = dims;
    }

    /**
     * An array of dims dimensions of references to the named class or interface.
     */
    public ArrayField(String aName, String elementClassName, boolean isInterface, int dims)
    {
	super(aName, (byte)17);
	this.elementType = isInterface ? (byte)16 : (byte)15;
	this.elementClassName = elementClassName;
	this.dims = dims;
    }

    /**
     * An array of dims dimensions of lazy references of type aRefType.
     */
    public ArrayField(String aName, ReferenceType aRefType, int dims)
    {
	super(aName, (byte)17);
	this.elementType = 18;
	this.refType = aRefType;
	this.dims = dims;
    }

    /**
     * Returns the element type code: 1..8 for primitives, 15 class, 16 interface, 18 lazy
     * reference.
     */
    public byte getElementType() {
	return elementType;
    }

    /**
     * Returns the class of the array's components as a name for Class.forName: the element
     * class name of a one-dimensional array, or the VM name of the sub-array class when there
     * are more dimensions (e.g. "[I" for int[][]). Null for a one-dimensional array of
     * primitives.
     */
    public String getElementClassType() {
	String elementName = getElementTypeName();
	if (dims > 1)
	    return Utilities.makeArrayClassName(elementName, dims - 1);
	return (elementType == 15 || elementType == 16 || elementType == 18) ? elementName : null;
    }

    public ReferenceType getReferenceType() {
	return refType;
    }

    /**
     * Checks that array fits this embedded field: an array of the declared element type and
     * dimensions, with no more elements than the embedded length. Lazy reference elements may be
     * given as Reference objects, or as their encodings: int[] for 4-byte and long[] for 8-byte
     * references.
     */
    public boolean verifyEmbeddedArray(Object array) {
	if (array == null || !array.getClass().isArray())
	    return false;
	if (java.lang.reflect.Array.getLength(array) > embeddedLength)
	    return false;

	int arrayDims = 0;
	Class component = array.getClass();
	while (component.isArray()) {
	    arrayDims++;
	    component = component.getComponentType();
	}
	if (arrayDims != dims)
	    return false;

	switch (elementType) {
	case 15:
	case 16:
	    return !component.isPrimitive();
	case 18:
	    if (Reference.class.isAssignableFrom(component))
		return true;
	    // The encodings of the references, as used by the reference types themselves.
	    return (component == int.class && refType.size() == 4)
		|| (component == long.class && refType.size() == 8);
	default:
	    return component.isPrimitive() && getPrimFieldTypeEnum(component) == elementType;
	}
    }

    public String getTypeName() {
	StringBuffer s = new StringBuffer(getElementTypeName());
	for (int i = 0; i < dims; i++)
	    s.append("[]");
	return s.toString();
    }

    /**
     * An embedded array takes its elements inline: the embedded length times the element size.
     * Otherwise the field holds one reference to the array.
     */
    public int getSize(int referenceSize) {
	if (!embedded)
	    return referenceSize;
	switch (elementType) {
	case 15:
	case 16:
	    return embeddedLength * referenceSize;
	case 18:
	    return embeddedLength * refType.size();
	default:
	    return embeddedLength * getPrimitiveSize(elementType);
	}
    }

    /**
     * Writes "[]" for each dimension and then the element type. A String element is written as
     * a class reference, since the code "[]o" after the dimension markers would not be read back
     * as String. A lazy reference is written as "L" (read back as an int) when it takes 4 bytes,
     * otherwise as "h" (a long).
     */
    void encodeType(StringBuffer s, boolean isDatabaseField) {
	for (int i = 0; i < dims; i++)
	    s.append("[]");
	switch (elementType) {
	case 15:
	    s.append('T').append(elementClassName).append(';');
	    break;
	case 16:
	    s.append('S').append(elementClassName).append(';');
	    break;
	case 18:
	    s.append(refType.size() == 4 ? 'L' : 'h');
	    break;
	default:
	    SchemaManager.encodePrimitiveType(elementType, s);
	}
    }

    // The Java name of the element type: "byte", "com.x.Y", or the reference class.
    private String getElementTypeName() {
	switch (elementType) {
	case 15:
	case 16:
	    return elementClassName;
	case 18:
	    return Reference.class.getName();
	default:
	    return getBasicTypeName(elementType);
	}
    }
}
