package com.zenvenix.imp;

/**
 * Enumerates the offsets of the reference slots in an object's representation. After
 * nextElement, isLazyRef and getLazyRefType describe the slot just returned.
 */
public class ObjectReferencesEnumeration
{
  private final int[] offsets;
  private final ReferenceType[] lazyTypes;
  private int position = 0;

  /**
   * @param lazyTypes the reference type of each lazy slot, null for a full object reference;
   *        null when no slot is lazy.
   */
  ObjectReferencesEnumeration(int[] offsets, ReferenceType[] lazyTypes)
  {
    this.offsets = offsets;
    this.lazyTypes = lazyTypes;
  }

  public boolean hasMoreElements()
  {
    return position < offsets.length;
  }

  public int nextElement()
  {
    return offsets[position++];
  }

  public boolean isLazyRef()
  {
    return getLazyRefType() != null;
  }

  public ReferenceType getLazyRefType()
  {
    return lazyTypes == null ? null : lazyTypes[position - 1];
  }
}
