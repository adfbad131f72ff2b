package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/***
 * A reference type instance represents an implementation of a particular reference type. The
 * pre-instantiated reference types are:
 * <UL>
 * <LI> ReferenceType.REF_4BYTE_LOCAL
 * <LI> ReferenceType.REF_8BYTE_LOCAL: Fixed sized references. Total size of the reference is 8 bytes.
* </UL>
 * They are referenced in your application as :
 *
 * <UL>
 * <LI> ReferenceType.DEFAULT
 * <LI> ReferenceType.REF_4BYTE_LOCAL
 * <LI> ReferenceType.REF_8BYTE_LOCAL
  * </UL>
 */

public abstract class ReferenceType
{
  /**
   * Built during class initialization. Each constructor allows only one instance per type, so
   * these are the only instances.
   */
  public static ReferenceType REF_4BYTE_LOCAL = new Ref4ByteLocal(1);
  public static ReferenceType REF_8BYTE_LOCAL = new Ref8ByteLocal(2);
  /**
   * Counts enumerated values 1 to 4. Values 3 and 4 map to the 8-byte type, but only two instances
   * exist.
   */
  public final static int NUM_TYPES = 4;
  // Set the default
  public static ReferenceType DEFAULT = REF_4BYTE_LOCAL;

  private int enumeratedValue;

  public static ReferenceType getKeyReferenceType()
  {
  	return DEFAULT;
  }

  public int getEnumeratedValue() { return enumeratedValue; }

  public static int getEnumeratedValue(Class refclass)
  {
    // Matches by Class identity against each type's reference class. Any other class throws.
    if (refclass==REF_4BYTE_LOCAL.getReferenceClass()) return REF_4BYTE_LOCAL.enumeratedValue;
    else if (refclass==REF_8BYTE_LOCAL.getReferenceClass()) return REF_8BYTE_LOCAL.enumeratedValue;
    throw new UnsupportedOperationException(refclass.getName()+" not supported");
  }
  
  public static ReferenceType getReferenceType(Class refclass)
  {
    if (refclass==REF_4BYTE_LOCAL.getReferenceClass()) return REF_4BYTE_LOCAL;
    else if (refclass==REF_8BYTE_LOCAL.getReferenceClass()) return REF_8BYTE_LOCAL;
    throw new UnsupportedOperationException(refclass.getName()+" not supported");
  }

  public static ReferenceType getReferenceType(int enumval)
  {
    // Values 3 and 4 alias REF_8BYTE_LOCAL, so getReferenceType(3).getEnumeratedValue() returns 2,
    // not 3. Values below 1 or above 4 throw.
    switch (enumval)
    {
      case 1: return REF_4BYTE_LOCAL;
      case 2: return REF_8BYTE_LOCAL;
      case 3: return REF_8BYTE_LOCAL;
      case 4: return REF_8BYTE_LOCAL;
      default: throw new UnsupportedOperationException("Invalid enumerated value "+enumval);
    }
  }

  public final String toString() {
    // Follows the same mapping as getReferenceType(int), so 3 and 4 print as the 8-byte type.
    switch (getEnumeratedValue()) {
      case 1: return "ReferenceType.REF_4BYTE_LOCAL";
      case 2: return "ReferenceType.REF_8BYTE_LOCAL";
      case 3: return "ReferenceType.REF_8BYTE_LOCAL";
      case 4: return "ReferenceType.REF_8BYTE_LOCAL";
      default: throw new UnsupportedOperationException("Invalid enumerated value "+getEnumeratedValue());
    }
  };

  /***
   * Make reference implementation
   */
  protected ReferenceType(int enumeratedValue)
  {
    this.enumeratedValue = enumeratedValue;
  }

  /***
   * Get the value stored in a field which represents a reference
   */
  public  abstract  Reference getFieldValue( GenericObject obj, int fieldNumber, ClassInfo ci );

  public Reference[] getEmptyArray(int sz)
  {
  	// Filled with NULL() rather than Java null so each element answers isNull. A size of 0 gives
  	// an empty array; a negative size throws NegativeArraySizeException.
  	Reference[] arr = new Reference[sz];
  	for (int i = 0; i < sz; i++)
  	  arr[i] = NULL();
  	return arr;
  }
  
  public  abstract  Reference makeReference(byte[] bytes,  int offset);
  
  public  abstract  byte[] getBytes( Reference ref );

  /***
   * Set the value stored in a field which represents a reference
   */
  public  abstract  void  setFieldValue( Reference ref, GenericObject obj, int fieldNumber, ClassInfo ci );

  /***
   * The class of the Reference implementation
   */
  public  abstract  Class getReferenceClass();

  /***
   * Get the value from a embedded array field
   */
  public  abstract  Reference[]  getArrayFieldValue( int arraySize, GenericObject obj, int fieldNumber, ClassInfo ci );

  /***
   * Set the value for a embedded array field
   */
  public  abstract  void  setArrayFieldValue( Reference[] refs, GenericObject obj, int fieldNumber, ClassInfo ci );

  /***
   * The size of a single reference type in bytes
   */
  public abstract int size();

  /***
   * Return the unique null reference
   */
  public  abstract  Reference  NULL();

  /****
   * Copy one reference to another
   */
  public  abstract   void copy(Reference from, Reference to);

  /****
   * Compare a Reference to an ObjectReference
   */
  public  abstract   boolean  equals(Reference ref, ObjectReference objref);
  
  public abstract  Object resolve(Reference ref, com.zenvenix.Cluster cluster, int flags);
  public abstract  Object resolve(Reference ref, com.zenvenix.Cluster cluster);

  public abstract Reference getReference(Object pobj);
  public abstract Reference getReference(ObjectReference objref);


  /****
   * Should always return itself
   */
  public  abstract   ReferenceType childLeafType();
  /****
   * Fill in an object reference from a placement and a reference
   */
  public  abstract  void  resolveObjectReference(ObjectReference objref, Placement floc, Reference refloc, int typenum, int arraysize);
  
 
  

  /****
   * Encode into bytes.
   */
  
  public abstract void encodeNull(byte[] bytes, int offset, ObjectAccess objAccess);
  public abstract boolean isNullEncoding(byte[] bytes, int offset, ObjectAccess objAccess);
  public abstract byte[] encodeToByteArray(Reference ref, byte[] result);
  public abstract void encode(byte[] bytes, int offset,  Reference ref, ObjectAccess objAccess);
  public abstract void encode(byte[] bytes, int offset,  Reference ref);
  public abstract Reference decode(byte[] bytes, int offset, ObjectAccess objAccess);
  public abstract Reference decode(byte[] bytes, int offset);
  public abstract Reference decode(byte[] bytes);
  
  public abstract ObjectReference createObjectReference(Reference ref, Cluster cluster, int typeCode);
  

}
