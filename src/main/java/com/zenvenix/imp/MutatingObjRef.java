package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * An object reference whose attributes are set directly, by decoding an encoded reference, or
 * by the storage engine when it places an object.
 */
public class MutatingObjRef extends ObjectReference
{
  public Placement place;
  public long location;
  public int AFTypeCode;
  public int arrayElementCount;

  ObjectManager om;
  boolean destroyed;
  boolean stale;

  MutatingObjRef(ObjectManager om)
  {
    this.om = om;
  }

  public MutatingObjRef(Cluster c, long location, int AFTypeCode)
  {
    this(c.om);
    this.place = c;
    this.location = location;
    this.AFTypeCode = AFTypeCode;
  }

  /**
   * Loads the attributes from the reference encoded at buf[off].
   */
  public void setAttributes(byte[] buf, int off)
  {
    ObjectAccess objectAccess = om.objectAccess;
    location = objectAccess.decodeObjRefLocation(buf, off);
    AFTypeCode = objectAccess.decodeObjRefTypeCode(buf, off);
    arrayElementCount = objectAccess.decodeObjRefArrayElementCount(buf, off);
    place = om.getCurrentCluster();
  }

  public void setObjectId(Placement p, long location)
  {
    place = p;
    this.location = location;
  }

  MutatingObjRef copy()
  {
    MutatingObjRef ref = new MutatingObjRef(om);
    ref.place = place;
    ref.location = location;
    ref.AFTypeCode = AFTypeCode;
    ref.arrayElementCount = arrayElementCount;
    return ref;
  }

  public long getLocation() { return location; }

  public int getAFTypeCode() { return AFTypeCode; }

  public int getArrayElementCount() { return arrayElementCount; }

  public Placement getPlacement() { return place; }

  boolean isDestroyed() { return destroyed; }

  boolean isStale() { return stale; }
}
