package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * Static helpers on object references: printable forms, placement and state.
 */
public final class ObjRefUtils
{
  public static final String nullOIDString = "null";

  private ObjRefUtils() { }

  public static String OIDString(long oid)
  {
    return "0x" + Long.toHexString(oid);
  }

  public static String OIDString(ObjectReference r)
  {
    return OIDString(r.getLocation());
  }

  public static String typedOIDString(ObjectReference r)
  {
    return OIDString(r) + " (" + typeString(r) + ")";
  }

  /**
   * The name of the type of the referenced object, through the schema of its session.
   */
  public static String typeString(ObjectReference r)
  {
    return ((MutatingObjRef)r).om.schemaManager.getTypeName(r.getAFTypeCode());
  }

  /**
   * The cluster of the object; a segment or database placement stands for its default cluster.
   */
  public static Cluster getCluster(ObjectReference r)
  {
    Placement p = r.getPlacement();
    if (p instanceof Cluster)
      return (Cluster)p;
    if (p instanceof com.zenvenix.Segment)
      return (Cluster)((com.zenvenix.Segment)p).getDefaultCluster();
    return (Cluster)p.getDatabase().getDefaultSegment().getDefaultCluster();
  }

  public static int getDatabaseId(ObjectReference r)
  {
    return ((Database)r.getPlacement().getDatabase()).getDatabaseId();
  }

  public static boolean isDestroyed(ObjectReference r)
  {
    return r.isDestroyed();
  }

  public static boolean isStale(ObjectReference r)
  {
    return r.isStale();
  }

  public static boolean isNull(ObjectReference r)
  {
    return r == null;
  }
}
