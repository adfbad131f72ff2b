package com.zenvenix.imp;

/****
 * A Reference instance represents a reference to an object. It
 * can be resolved into an object by using one of the resolve() methods.
 * 
 */
public abstract class Reference
{
  public void copyTo(Reference dest)
  {
    // Both references must share one type, because copy casts both sides to that type's
    // implementation.
    if (dest.REFTYPE() != REFTYPE()) throw new IllegalArgumentException("Can not copy to an incompatible reference type");
    REFTYPE().copy(this, dest);
  }

  public boolean  equalsObjectReference(ObjectReference ref)
  {
    return REFTYPE().equals(this, ref);
  }
  public byte[] getBytes()
  {
    return REFTYPE().getBytes(this);
  }

  public Object resolve( com.zenvenix.Cluster f, int flags)
  {
    return REFTYPE().resolve(this, f, flags);
  }

  public Object resolve( com.zenvenix.Cluster f)
  {
    return REFTYPE().resolve(this, f);
  }
  
  
  public abstract long getOID();

  public ObjectReference createObjectReference(Cluster pcluster, int ptypenum)
  {
  	return REFTYPE().createObjectReference(this, pcluster, ptypenum);
  }
  
  /****
   * Each reference implementation class has to implement this method to return the
   * reference type
   */
  public abstract ReferenceType REFTYPE();

  /*****
   * Check to see if this is the "NULL" reference
   */
  public boolean isNull()
  {
    // Identity, not value: true only for the type's shared NULL() instance, so decoders must
    // return that exact object.
    return this == REFTYPE().NULL();
  }


}
