/*
 * Converts persistent references to and from a 4-byte int form, with -1 reserved as the null
 * encoding and returned as the shared NULL_REF. Bytes are packed big-endian by the class's own
 * helpers, while buffer and map-key encodings go through ObjectAccess and MapKeys, and reference
 * fields and embedded arrays on a GenericObject are stored as ints. Only one instance may be
 * constructed per class loader; a second construction throws. Resolution requires a transaction in
 * progress on the cluster's session and then defers to ObjectManager.resolveLazyReference.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.util.MapKeys;

public class Ref4ByteLocal extends ReferenceType
{
    /**
     * Every decode path (makeReference, the decode methods, getFieldValue, createRefArray) returns
     * this one object for -1 rather than allocating a new reference.
     */
    final Ref4ByteLocalReference NULL_REF = new Ref4ByteLocalReference(-1);

    // Singleton pattern
    private static Ref4ByteLocal _instance = null;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ///////////////////////////////////////////////////////////////////////////

    public Ref4ByteLocal(int oid_size)
    {
        super(oid_size);
        // Locking on the class object stops two concurrent constructors from both seeing _instance
        // as null; super(oid_size) has already run before a second instance is rejected.
        synchronized (Ref4ByteLocal.class) {
            // This class is a Singleton
            if (_instance != null) {
                throw new FatalInternalException("Can not have more than one instances of a ReferenceType.");
            } else {
                _instance = this;
            }
        }
    }

    // Makes a reference from the 4 bytes at the given offset
    public Reference makeReference(byte[] bytes, int offset)
    {
        // Ensures four bytes remain after offset; for example, length 10 with offset 7 leaves 3
        // and throws.
        if (bytes.length - offset < 4) {
            throw new FatalInternalException("Can not make reference with size less than 4");
        }
        int value = makeInt(bytes, offset);
        return ((value == NULL_ENCODING) ? NULL_REF : new Ref4ByteLocalReference(value));
    }

    public byte[] getBytes(Reference ref)
    {
        // The cast requires a Ref4ByteLocalReference; any other Reference kind throws
        // ClassCastException.
        return getBytes(((Ref4ByteLocalReference)ref).value);
    }

    // Big-endian encoding of an int
    static byte[] getBytes(int value)
    {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Java precedence makes this (value >> (8*i)) & 0xff, so i = 0 writes the low byte
            // into result[3]; 0x01020304 becomes {1,2,3,4}, and -1 becomes four 0xff bytes.
            result[3 - i] = (byte)(value >> 8 * i & 0xff);
        }
        return result;
    }

    // Big-endian decoding of 4 bytes at the given offset
    private static int makeInt(byte[] bytes, int offset)
    {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xff stops a negative byte such as 0x80 from sign-extending over the
            // higher bits; {1,2,3,4} decodes back to 0x01020304, the inverse of getBytes.
            result |= (bytes[offset + i] & 0xff) << 8 * (3 - i);
        }
        return result;
    }

    // Returns the value of a reference field
    public Reference getFieldValue(GenericObject target, int fieldIndex, ClassInfo info)
    {
        int value = target.getIntField(fieldIndex, info);
        // The field holds the raw int, so -1 is read as the null reference.
        if (value == NULL_ENCODING) {
            return NULL_REF;
        }
        return new Ref4ByteLocalReference(value);
    }

    // Sets the value of a reference field
    public void setFieldValue(Reference ref, GenericObject target, int fieldIndex, ClassInfo info)
    {
        target.setIntField(fieldIndex, ((Ref4ByteLocalReference)ref).value, info);
    }

    // Returns the value of an array field in an form appropriate
    // to the reference type.
    public Reference[]
    getArrayFieldValue(int arrayLength, GenericObject target, int fieldIndex, ClassInfo info)
    {
        // A fresh int[arrayLength] is passed as the destination, and the returned object is cast
        // to int[].
        return createRefArray((int[])target.getEmbeddedArrayField(fieldIndex, info, new int[arrayLength]));
    }

    // Sets the value of an array field
    public void
    setArrayFieldValue(Reference[] references, GenericObject target, int fieldIndex, ClassInfo info)
    {
        target.setEmbeddedArrayField(fieldIndex, createIntArray(references), info);
    }

    // Creates a reference array corresponding to the int encodings
    private Reference[]
    createRefArray(int[] int_array)
    {
        Ref4ByteLocalReference[] result = new Ref4ByteLocalReference[int_array.length];

        for (int i = 0; i < result.length; i++) {
            // The literal -1 matches NULL_ENCODING, so null elements share NULL_REF.
            result[i] = (int_array[i] == -1) ? (NULL_REF) : new Ref4ByteLocalReference(int_array[i]);
        }

        return result;
    }

    // Creates an array of int encodings corresponding to the reference array
    private int[]
    createIntArray(Reference[] ref_array)
    {
        int[] result = new int[ref_array.length];

        for (int i = 0; i < result.length; i++) {
            // NULL_REF carries -1, so it encodes as null; a Java null element instead throws
            // NullPointerException.
            result[i] = ((Ref4ByteLocalReference)ref_array[i]).value;
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Object Reference
    //
    ///////////////////////////////////////////////////////////////////////////

    // The class of the user-visible Reference object
    public Class getReferenceClass()
    {
        return Ref4ByteLocalReference.class;
    }

    // The number of bytes used to represent Reference
    public int size()
    {
        return 4;
    }

    // return the NULL reference singleton
    public Reference NULL()
    {
        return NULL_REF;
    }

    // return the reference for an object
    public Reference getReference(Object o)
    {
        ObjectManager om = (ObjectManager) Session.of(o);

        return getReference(om.getObjRef(o));
    }

    public Reference getReference(ObjectReference objRef)
    {
        // The long location is narrowed to int, so only its low 32 bits are kept in the reference.
        return new Ref4ByteLocalReference((int)objRef.getLocation());
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  Resolve
    //
    ///////////////////////////////////////////////////////////////////////////

    // Resolve the reference
    public Object resolve(Reference ref, com.zenvenix.Cluster co, int arrayLength)
    {
        // will not resolve array length
        return resolve(ref, co);
    }

    public Object resolve(Reference ref, com.zenvenix.Cluster co)
    {
        long location = ((Ref4ByteLocalReference)ref).value;
        Session sess = co.getSession();
        ObjectManager om = (ObjectManager)sess;

        // The transaction check happens before any lazy resolution, so nothing is resolved outside
        // a transaction; the arrayLength overload above ignores its length and lands here too.
        if (!om.inTransaction()) {
            throw new NoTransactionInProgressException();
        }
        return om.resolveLazyReference(ref, co, false);
    }

    public void resolveObjectReference(
        ObjectReference obj_ref,
        Placement cw,
        Reference objLocation,
        int AFTypeCode,
        int arrayElementCount
    )
    {
        // The passed reference must be a MutatingObjRef, and its placement, location, type code
        // and element count are overwritten in place.
        MutatingObjRef objRefInternal = (MutatingObjRef)obj_ref;

        objRefInternal.place = cw;
        objRefInternal.location = ((Ref4ByteLocalReference)objLocation).value;
        objRefInternal.AFTypeCode = AFTypeCode;
        objRefInternal.arrayElementCount = arrayElementCount;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  Miscellaneous
    //
    ///////////////////////////////////////////////////////////////////////////

    // Copy the reference to another one
    public void copy(Reference from, Reference to)
    {
        // Only the destination is checked; a null source fails with NullPointerException when
        // copyTo is invoked on it.
        if (to == null) {
            throw new IllegalArgumentException("reference \"to\" must not be null");
        }
        ((Ref4ByteLocalReference)from).copyTo((Ref4ByteLocalReference)to);
    }

    public boolean
    equals(Reference ref, ObjectReference obj_ref)
    {
        // The int value is widened to long before comparison, so NULL_REF matches only a location
        // of -1.
        return (obj_ref.getLocation() == ((Ref4ByteLocalReference)ref).value);
    }

    // Given a reference type, return the primitive type of the leaf.
    public ReferenceType childLeafType()
    {
        // A 4-byte local reference has no further structure, so it is its own leaf type.
        return this;
    }

    public boolean isNullEncoding(byte[] buffer,int position, ObjectAccess oa)
    {
        // The ObjectAccess argument is not used; the int at position is decoded statically and
        // compared with -1.
        return ObjectAccess.decodeInt(buffer,position) == NULL_ENCODING;
    }
    static final int NULL_ENCODING = -1;


    public void encodeNull(
        byte[] buffer,
        int position, ObjectAccess oa
    )
    {
        // Writes the same value that NULL_ENCODING names, so isNullEncoding and decode recognise
        // it.
        ObjectAccess.encodeInt(buffer,position,-1);
    }

    public void encode(byte[] buffer, int position, Reference objref, ObjectAccess oa)
    {
        ObjectAccess.encodeInt(buffer,position,((Ref4ByteLocalReference)objref).value);
    }

    public void encode(byte[] buffer, int position, Reference objref)
    {
        ObjectAccess.encodeInt(buffer,position,((Ref4ByteLocalReference)objref).value);
    }

    public byte[] encodeToByteArray(Reference objref, byte[] lastResult)
    {
        // The value and lastResult are handed to MapKeys.intToByteArray, which produces the key
        // bytes.
        return MapKeys.intToByteArray(((Ref4ByteLocalReference)objref).value,lastResult);
    }

    public Reference decode(byte[] buffer, int position, ObjectAccess oa)
    {
        int result = ObjectAccess.decodeInt(buffer,position);
        // The three decode overloads differ only in where the int comes from; each maps -1 to
        // NULL_REF.
        return ((result == NULL_ENCODING) ? NULL_REF : new Ref4ByteLocalReference(result));
    }

    public Reference decode(byte[] buffer, int position)
    {
        int result = ObjectAccess.decodeInt(buffer,position);
        return ((result == NULL_ENCODING) ? NULL_REF : new Ref4ByteLocalReference(result));
    }

    public Reference decode(byte[] buffer)
    {
        int result = MapKeys.byteArrayToInt(buffer);
        return ((result == NULL_ENCODING) ? NULL_REF : new Ref4ByteLocalReference(result));
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // structure of reference
    //
    ///////////////////////////////////////////////////////////////////////////

    public ObjectReference createObjectReference(
        Reference ref,
        Cluster placement,
        int AFTypeCode
    )
    {
        // The raw int becomes the object reference's location, so NULL_REF produces a location of
        // -1.
        return new MutatingObjRef(placement, ((Ref4ByteLocalReference)ref).value, AFTypeCode);
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    // Inner class: Reference Type for Object Identifier (OID)
    //
    ///////////////////////////////////////////////////////////////////////////

    final class Ref4ByteLocalReference extends Reference
    {
        /**
         * The encoded location, where -1 means null.
         */
        int value;

        //////////////////////////////////////////////////////////////////////
        //
        //  Constructors
        //
        //////////////////////////////////////////////////////////////////////

        // no argument initializes value to 0
        Ref4ByteLocalReference()
        {
        }

        // one argument initializes the value field
        Ref4ByteLocalReference(int aValue)
        {
            value = aValue;
        }

        public ReferenceType REFTYPE()
        {
            return ReferenceType.REF_4BYTE_LOCAL;
        }

        public long getOID()
        {
            return (long)value;
        }

        public boolean equals(Object o)
        {
            // Equality depends only on value, which is consistent with hashCode returning value.
            return (o != null && o instanceof Ref4ByteLocalReference)
                       ? value == ((Ref4ByteLocalReference)o).value
                       : false;
        }

        public int hashCode()
        {
            return value;
        }

        public void copyTo(Ref4ByteLocalReference toRef)
        {
            toRef.value = value;
        }

        public String toString()
        {
            // Prints the decimal value, so the null reference shows as "-1".
            return "" + value;
        }
    }
}
