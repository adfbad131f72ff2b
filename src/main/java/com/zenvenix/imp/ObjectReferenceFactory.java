package com.zenvenix.imp;

/**
 * Makes the object references of one session.
 */
public class ObjectReferenceFactory
{
  private final ObjectManager om;

  ObjectReferenceFactory(ObjectManager om)
  {
    this.om = om;
  }

  public MutatingObjRef createMutating()
  {
    return new MutatingObjRef(om);
  }

  /**
   * The lazy reference at rep[offset], as an object reference in the placement of base. Its
   * type code 17 asks the engine to check only that the object exists.
   */
  public ObjectReference createLazyReference(ObjectReference base, ObjectAccess oa, byte[] rep, int offset, ReferenceType rt)
  {
    MutatingObjRef ref = createMutating();
    ref.setObjectId(base.getPlacement(), rt.decode(rep, offset, oa).getOID());
    ref.AFTypeCode = 17;
    return ref;
  }
}
