/*
 * Implements a reference kind whose value is one 64-bit long, with -1 reserved as the null
 * encoding. Every decoding path maps -1 to the shared NULL_REF instance, and every other value to
 * a fresh inner reference object. Encoding paths write the long back out, either through the local
 * byte loops or through ObjectAccess and MapKeys. ReferenceType builds the single allowed instance
 * statically, and the constructor refuses to make a second one.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.util.MapKeys;

public class Ref8ByteLocal extends ReferenceType
{
  /**
   * Set by the first constructor call; any later construction finds it non-null and throws.
   */
  private static Ref8ByteLocal _instance = null;

  static final long  NULL_ENCODING = -1;

  /**
   * Decoders hand back this exact object for -1 because Reference.isNull compares by identity; a
   * separately built reference holding -1 would not count as null.
   */
  final Ref8ByteLocalReference NULL_REF = new Ref8ByteLocalReference(NULL_ENCODING);

  public Ref8ByteLocal( int enumVal )
  {
    super(enumVal);
    // Locking on the class makes the check and the assignment atomic, so two concurrent
    // constructions cannot both register.
    synchronized (Ref8ByteLocal.class)
    {
     if (_instance != null) throw new FatalInternalException("Can not have more than one instances of a ReferenceType.");
     else _instance = this;
    }
  }

  public Reference makeReference(byte[] bytes, int offs)
  {
    // At least 8 bytes must remain after offs; for example, a length of 10 with offs 3 leaves 7
    // and throws.
    if (bytes.length- offs < 8) throw new FatalInternalException("Can not make reference with size less than 8");
    long value = makeLong(bytes, offs);
    return value==NULL_ENCODING ?  NULL_REF : new Ref8ByteLocalReference(value);
  }

  public byte[] getBytes( Reference ref )
  {
    return getBytes(((Ref8ByteLocalReference )ref).value);
  }
  static byte[] getBytes(long val)
  {
    byte[] ret = new byte[8];
    for (int i = 0; i < 8; i++ )
    {
      // Writes the most significant byte first; val 0x0102 gives ret[6]=0x01 and ret[7]=0x02 with
      // the rest 0, and -1 gives eight 0xFF bytes.
      ret[7-i] = (byte)((val>>(8*i))&0xFF);
    }
    return ret;
  }

  /****
   * Formats a byte range as comma separated hex values
   */
  static String  bytesToString(byte [] bytes, int offset, int length)
  {
    StringBuffer sb = new StringBuffer(length);
    sb.append("(offs="+Integer.toHexString(offset)+"):");
    int i;
    for (i = offset; i < offset + length; i++)
      sb.append(""+Integer.toHexString(bytes[i]&0xFF)+((i<(offset+length-1))?",":""));
    return sb.toString();

  }

  private static long makeLong(byte[] bytes, int offs)
  {
    long ret = 0;
    for  (int i = 0; i < 8; i++ )
    {
      // The 0xFFL mask stops sign extension, since a byte 0xFF would otherwise widen to -1 and set
      // every higher bit; this is the exact inverse of getBytes(long).
      ret |= (bytes[offs+i]&0xFFL) << (8*(7-i));
    }
    return ret;
  }

  public  Reference getFieldValue( GenericObject obj, int fieldNumber, ClassInfo ci )
  {
    long val = obj.getLongField(fieldNumber, ci);
    if (val==NULL_ENCODING) return NULL_REF;
    else return new Ref8ByteLocalReference(val);
  }

  public  void  setFieldValue( Reference ref, GenericObject obj, int fieldNumber, ClassInfo ci )
  {
    // NULL_REF carries -1, so a null reference is stored as -1 without a special case.
    obj.setLongField(fieldNumber, ((Ref8ByteLocalReference)ref).value, ci);
  }

  public  Reference[]  getArrayFieldValue( int arraySize, GenericObject obj, int fieldNumber, ClassInfo ci )
  {
    // A fresh long[] of arraySize is passed in, and the result is cast back to long[].
    long[] arrayValue = (long[])obj.getEmbeddedArrayField(fieldNumber, ci, new long[arraySize]);
    return createRefArray(arrayValue);
  }

  public  void  setArrayFieldValue( Reference[] refs, GenericObject obj, int fieldNumber, ClassInfo ci )
  {
    long[] longArray = createLongArray(refs);
    obj.setEmbeddedArrayField(fieldNumber, longArray, ci);
  }

  private Reference[] createRefArray( long[] array )
  {
    Ref8ByteLocalReference[] refArray = new Ref8ByteLocalReference[array.length];
    // Each -1 element becomes NULL_REF, and the other elements are wrapped individually.
    for (int i = 0; i < refArray.length; i++)
      refArray[i] = (array[i] == NULL_ENCODING) ? NULL_REF : new Ref8ByteLocalReference(array[i]);
    return refArray;
  }
  private long[] createLongArray( Reference[] array )
  {
    long[] longArray = new long[array.length];
    for (int i = 0; i < longArray.length; i++)
      longArray[i]= ((Ref8ByteLocalReference)array[i]).value;
    return longArray;
  }

  public  Class getReferenceClass()
  {
    return Ref8ByteLocalReference.class;
  }

  public int size() { return 8; }

  public  Reference NULL()
  {
    return NULL_REF;
  }

public Reference getReference(Object pobj)
  {
  	// Looks up the session that owns the object and asks it for the object's reference, whose
  	// location becomes the long value.
  	ObjectReference objref = ((ObjectManager)Session.of(pobj)).getObjRef(pobj);
  	return getReference(objref);
  }
  
  
  public  Reference getReference(ObjectReference objref)
  {
    return new Ref8ByteLocalReference(objref.getLocation());
  }

	
	public  Object resolve(Reference ref, com.zenvenix.Cluster cluster, int flags)
	{
		return resolve(ref,cluster);
	}

   public  Object resolve(Reference ref, com.zenvenix.Cluster cluster)
     {
       long oidval = ((Ref8ByteLocalReference)ref).value;
       ObjectManager ses = (ObjectManager)cluster.getSession();
       // Resolution requires an active transaction and throws before any lookup when none is in
       // progress.
       if (!ses.inTransaction()) throw new NoTransactionInProgressException();
	   return ses.resolveLazyReference(ref,cluster,false);
     }

   public  void  resolveObjectReference(ObjectReference objref, Placement floc, Reference refloc, int typenum, int arraysize)
   { 
   	 // The ObjectReference is filled in place, so it must be a MutatingObjRef.
   	 MutatingObjRef impobjref = (MutatingObjRef)objref;
   	 impobjref.place = floc;
     impobjref.location = ((Ref8ByteLocalReference)refloc).value;
     impobjref.AFTypeCode = typenum;
     impobjref.arrayElementCount = arraysize;
   }

  public  void copy(Reference from, Reference to)
  {
    if (to==null)
      throw new IllegalArgumentException("reference \"to\" must not be null");
    ((Ref8ByteLocalReference)from).copyTo(((Ref8ByteLocalReference)to));
  }

  public  boolean  equals(Reference ref, ObjectReference objref)
  {
    return objref.getLocation() == ((Ref8ByteLocalReference)ref).value;
  }

  /**
   * A non-static inner class, so each instance is tied to the enclosing type; value stays mutable
   * so copyTo can overwrite it.
   */
  final class Ref8ByteLocalReference extends Reference
  {
    long value;

    Ref8ByteLocalReference() { }

    Ref8ByteLocalReference( long i )
    {
      value = i;
    }

    public com.zenvenix.imp.ReferenceType REFTYPE() { return ReferenceType.REF_8BYTE_LOCAL; }

    public long getOID()
    {
      return value;
    }

    public boolean equals(Object obj)
    {
      if (obj != null && obj instanceof Ref8ByteLocalReference)
        return (value == ((Ref8ByteLocalReference)obj).value);
      else return false;
    }

    public int hashCode()
    {
      // Folds the high and low halves together to stay consistent with equals; for -1, the xor
      // clears the low 32 bits and yields 0.
      return (int)(value ^ (value >>> 32));
    }

    public  void  copyTo(Ref8ByteLocalReference to)
    {
      to.value = value;
    }

    public String toString()
    {
      return ""+value;
    }
  }

  public  ReferenceType childLeafType()
  {
    return this;
  }

  public boolean isNullEncoding(byte[] bytes, int offs, ObjectAccess objAccess)
  {
    return ObjectAccess.decodeLong(bytes, offs)==NULL_ENCODING;
  }

  public void encodeNull(byte [] bytes, int offs,ObjectAccess objAccess)
  {
    ObjectAccess.encodeLong(bytes, offs, NULL_ENCODING);
  }

  public void encode(byte[] bytes, int offset, Reference ref, ObjectAccess objAccess)
  {
    // The identity test routes the shared null through encodeNull, while any other reference
    // writes its value directly.
    if (ref == NULL_REF) encodeNull(bytes, offset,objAccess);
    else ObjectAccess.encodeLong(bytes, offset, ((Ref8ByteLocalReference)ref).value);
  }

  public void encode(byte[] bytes, int offset, Reference ref)
  {
    if (ref == NULL_REF) ObjectAccess.encodeLong(bytes, offset, NULL_ENCODING);
    else ObjectAccess.encodeLong(bytes, offset, ((Ref8ByteLocalReference)ref).value);
  }

  public byte[] encodeToByteArray(Reference ref, byte[] result)
  {
    // Returns whatever array MapKeys.longToByteArray yields for the value and the given buffer.
    result = MapKeys.longToByteArray(((Ref8ByteLocalReference)ref).value, result);
    return result;
  }

  public Reference decode(byte[] bytes, int offset, ObjectAccess objAccess)
  {
    long val = ObjectAccess.decodeLong(bytes, offset);
    return val==NULL_ENCODING ?  NULL_REF : new Ref8ByteLocalReference(val);
  }

  public Reference decode(byte[] bytes, int offset)
  {
    long val = ObjectAccess.decodeLong(bytes, offset);
    return val==NULL_ENCODING ?  NULL_REF : new Ref8ByteLocalReference(val);
  }

  public Reference decode(byte[] bytes)
  {
    // Reads the whole array as one long and applies the same -1 to NULL_REF mapping.
    long val = MapKeys.byteArrayToLong(bytes);
    return val==NULL_ENCODING ?  NULL_REF : new Ref8ByteLocalReference(val);
  }

  public ObjectReference createObjectReference( Reference ref, Cluster cluster, int typeCode)
  {
    // The reference's long value becomes the location of a new MutatingObjRef carrying the given
    // type code.
    return new MutatingObjRef(cluster, ((Ref8ByteLocalReference)ref).value, typeCode);
  }


}
