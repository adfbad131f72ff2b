package com.zenvenix.imp;

/**
 * Keeps the buffers of objects that a session has released, for reuse.
 */
public class GenericObjectPool
{
  private PoolElement free;

  /**
   * A buffer of at least size bytes whose valid length is size.
   */
  public PoolElement get(ObjectManager om, int size, boolean embedded)
  {
    PoolElement element = free;
    if (element != null)
      free = element.getNext();
    else
      element = om.sv.createGenericObject();
    element.setAuxData(om);
    if (element.getData() == null || element.getSize() < size)
      element.initialize(size);
    element.setSize(size);
    return element;
  }

  public void ret(PoolElement element)
  {
    element.setNext(free);
    free = element;
  }
}
