package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.StringField;

/**
 * A <code>Field</code> describes one persistent field of a class, as listed
 * by its <code>ClassInfo</code>: a name, a type code, and whether the field
 * is indexable or embedded.
 * <p>
 * Type codes: 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double,
 * 8 boolean, 9 String, 15 class reference, 16 interface reference,
 * 17 array, 18 lazy reference.
 * <p>
 * Fields are made with the static <code>create</code> methods.
 *
 * @see ClassInfo#getFields()
 */
public abstract class Field
{
    protected String name;
    protected byte type;
    protected boolean indexable;
    protected boolean embedded;
    /**
     * The length given to makeEmbedded(int): chars for a String, elements for an array. 0 when
     * the field is not embedded or was embedded without a length.
     */
    protected int embeddedLength;

    protected Field(String name, byte type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Returns the name of the field.
     */
    public String getName() { return name; }

    /**
     * Returns the type code of the field.
     */
    public byte getType() { return type; }

    public boolean isIndexable() { return indexable; }

    /**
     * Marks the field as indexable and returns it.
     */
    public Field makeIndexable()
    {
        indexable = true;
        return this;
    }

    /**
     * Marks the field as embedded with the given length and returns it. The length is the
     * maximum number of chars of a String field, or the number of elements of an array field.
     */
    public Field makeEmbedded(int length)
    {
        embedded = true;
        embeddedLength = length;
        return this;
    }

    /**
     * Marks the field as embedded, without a length, and returns it.
     */
    public Field makeEmbedded()
    {
        embedded = true;
        return this;
    }

    public boolean isEmbedded() { return embedded; }

    /**
     * Returns the length given to makeEmbedded(int), or 0.
     */
    public int getEmbeddedLength() { return embeddedLength; }

    /**
     * Appends the schema-string encoding of this field to s.
     */
    public abstract void encode(StringBuffer s, boolean isDatabaseField);

    /**
     * Returns a printable name of the declared type.
     */
    public abstract String getTypeName();

    /**
     * Returns the number of bytes the field takes in an object's representation, given the size
     * of an object reference. Primitives take their own size; String, class, interface and
     * non-embedded array fields take one reference. Subclasses give the sizes of lazy references
     * and embedded fields; an embedded class field answers -1, since its size is that of the
     * embedded class.
     */
    public int getSize(int referenceSize)
    {
        int size = getPrimitiveSize(type);
        return (size > 0) ? size : referenceSize;
    }

    /**
     * True if the field is stored as a full object reference: a String, class, interface or
     * array field that is not embedded.
     */
    public boolean isReference()
    {
        if (embedded)
            return false;
        return type == 9 || type == 15 || type == 16 || type == 17;
    }

    /**
     * Returns the reference type of a lazy reference field, or of the elements of a lazy
     * reference array field; null for every other field.
     */
    public ReferenceType getReferenceType() { return null; }

    /**
     * Returns the size in bytes of a primitive type code 1..8, or 0 for any other code.
     */
    protected static int getPrimitiveSize(byte primitiveType)
    {
        switch (primitiveType) {
        case 1: case 8:
            return 1;
        case 2: case 3:
            return 2;
        case 4: case 6:
            return 4;
        case 5: case 7:
            return 8;
        }
        return 0;
    }

    /**
     * Returns the type code of a primitive class: byte.class gives 1, char 2, short 3, int 4,
     * long 5, float 6, double 7 and boolean 8. Any other class gives 0.
     */
    public static byte getPrimFieldTypeEnum(Class primitive)
    {
        if (primitive == byte.class) return 1;
        if (primitive == char.class) return 2;
        if (primitive == short.class) return 3;
        if (primitive == int.class) return 4;
        if (primitive == long.class) return 5;
        if (primitive == float.class) return 6;
        if (primitive == double.class) return 7;
        if (primitive == boolean.class) return 8;
        return 0;
    }

    public static Field createShort(String name)
    {
        return new com.zenvenix.imp.Field(name, (byte)3);
    }

    public static Field createBoolean(String name)
    {
        return new com.zenvenix.imp.Field(name, (byte)8);
    }

    public static Field createString(String name)
    {
        return new StringField(name);
    }

    /**
     * A reference to an instance of the named class.
     */
    public static Field createClass(String name, String className)
    {
        return new ClassField(name, className, false);
    }

    /**
     * A reference to an instance of a class implementing the named interface.
     */
    public static Field createInterface(String name, String ifaceName)
    {
        return new ClassField(name, ifaceName, true);
    }

    /**
     * An array of dims dimensions whose elements refer to instances of the named class.
     */
    public static Field createClassArray(String name, String elemClassName, int dims)
    {
        return new ArrayField(name, elemClassName, false, dims);
    }

    /**
     * An array of dims dimensions whose elements refer to instances of the named interface.
     */
    public static Field createInterfaceArray(String name, String elemIfaceName, int dims)
    {
        return new ArrayField(name, elemIfaceName, true, dims);
    }

    public static Field createByteArray(String name, int dims)
    {
        return new ArrayField(name, (byte)1, dims);
    }

    /**
     * An array of dims dimensions of lazy references of type t.
     */
    public static Field createReferenceArray(String name, int dims, ReferenceType t)
    {
        return new ArrayField(name, t, dims);
    }

    /**
     * A lazy reference of type t: only the location of the object is stored.
     */
    public static Field createLazyReference(String name, ReferenceType t)
    {
        return new ClassField(name, t);
    }
}
