package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * The handle of a persistent object within a session: where it is stored, its type code and,
 * for arrays, its element count.
 */
public abstract class ObjectReference
{
  public abstract long getLocation();

  public abstract int getAFTypeCode();

  public abstract int getArrayElementCount();

  public abstract Placement getPlacement();

  /**
   * True once the object was destroyed in this session.
   */
  abstract boolean isDestroyed();

  /**
   * True once the database of the object was closed or destroyed.
   */
  abstract boolean isStale();
}
