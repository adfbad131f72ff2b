/*
 * Holds eight attribute-value slots as sixteen fields, each slot pairing an int attribute id with
 * an Object value, and serves the superclass's slot operations through findSlot, slotAttrId,
 * slotValue and putSlot. These four methods call ObjectStore.fetch(this) before reading any field,
 * and putSlot calls ObjectStore.dirty(this) before writing. initializeContents and flushContents
 * copy all sixteen fields to and from a GenericObject by field number, then hand off to the
 * superclass. The ClassInfo used for those copies is looked up once into a static field.
 */
package com.zenvenix.jdd.slot;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Type;

public class Entity8Slots extends EntityWithSlots
{
   /**
    * Slot 1's pair is attr1_ and value1_; every method below maps slot n to attrN_ and valueN_ in
    * the same way.
    */
   private int attr1_;
   private Object value1_;
   private int attr2_;
   private Object value2_;
   private int attr3_;
   private Object value3_;
   private int attr4_;
   private Object value4_;
   private int attr5_;
   private Object value5_;
   private int attr6_;
   private Object value6_;
   private int attr7_;
   private Object value7_;
   private int attr8_;
   private Object value8_;
   /**
    * All eight ids start at -1, which findSlot treats as free, so the first putSlot after
    * construction is expected at slot 1.
    */
   public Entity8Slots(Type type)
   {
      super(type);
      attr1_ = -1;
      value1_ = null;
      attr2_ = -1;
      value2_ = null;
      attr3_ = -1;
      value3_ = null;
      attr4_ = -1;
      value4_ = null;
      attr5_ = -1;
      value5_ = null;
      attr6_ = -1;
      value6_ = null;
      attr7_ = -1;
      value7_ = null;
      attr8_ = -1;
      value8_ = null;
   }
   /**
    * Sets the upper bound for the slot numbers 1 to 8 accepted by the accessors below.
    */
   protected int numSlots()
   {
      return 8;
   }
   // Returns the slot holding id, the negated number of the first free slot, or 0 when all slots are taken.
   protected int findSlot(int id)
   {
      ObjectStore.fetch(this);
      // Each slot is checked for a match before it is checked for being free, so findSlot(-1)
      // returns the first free slot as a positive number. With ids 3, 5, 9, -1 and the rest -1,
      // findSlot(9) returns 3 and findSlot(2) returns -4.
      if (attr1_ == id)
      {
         return 1;
      }
      if (attr1_ == -1)
      {
         return -1;
      }
      if (attr2_ == id)
      {
         return 2;
      }
      if (attr2_ == -1)
      {
         return -2;
      }
      if (attr3_ == id)
      {
         return 3;
      }
      if (attr3_ == -1)
      {
         return -3;
      }
      if (attr4_ == id)
      {
         return 4;
      }
      if (attr4_ == -1)
      {
         return -4;
      }
      if (attr5_ == id)
      {
         return 5;
      }
      if (attr5_ == -1)
      {
         return -5;
      }
      if (attr6_ == id)
      {
         return 6;
      }
      if (attr6_ == -1)
      {
         return -6;
      }
      if (attr7_ == id)
      {
         return 7;
      }
      if (attr7_ == -1)
      {
         return -7;
      }
      if (attr8_ == id)
      {
         return 8;
      }
      // Reaching this test means slots 1 to 7 all hold ids other than id and -1.
      if (attr8_ == -1)
      {
         return -8;
      }
      // 0 means no free slot remains and id is absent; a caller needing room must go elsewhere,
      // since slot numbers start at 1.
      return 0;
   }
   protected int slotAttrId(int slot)
   {
      ObjectStore.fetch(this);
      switch (slot)
      {
      case 1:
         return attr1_;
      case 2:
         return attr2_;
      case 3:
         return attr3_;
      case 4:
         return attr4_;
      case 5:
         return attr5_;
      case 6:
         return attr6_;
      case 7:
         return attr7_;
      case 8:
         return attr8_;
      default:
         // Error is not an Exception, so catch (Exception) in a caller does not stop a slot number
         // outside 1 to 8, such as a negative findSlot result used without negating it.
         throw new Error("Bad slot number");
      }
   }
   protected Object slotValue(int slot)
   {
      ObjectStore.fetch(this);
      switch (slot)
      {
      case 1:
         return value1_;
      case 2:
         return value2_;
      case 3:
         return value3_;
      case 4:
         return value4_;
      case 5:
         return value5_;
      case 6:
         return value6_;
      case 7:
         return value7_;
      case 8:
         return value8_;
      default:
         // Accepts the same range as slotAttrId, so one bounds check on the slot number covers
         // both calls.
         throw new Error("Bad slot number");
      }
   }
   protected void putSlot(int slot, int attr, Object value)
   {
      ObjectStore.fetch(this);
      // fetch runs before the switch, but dirty is only reached in a valid case, so a bad slot
      // number throws with the object left unmarked. For example, putSlot(7, 21, v) sets attr7_ to
      // 21 and value7_ to v.
      switch (slot)
      {
      case 1:
         ObjectStore.dirty(this);
         attr1_ = attr;
         value1_ = value;
         break;
      case 2:
         ObjectStore.dirty(this);
         attr2_ = attr;
         value2_ = value;
         break;
      case 3:
         ObjectStore.dirty(this);
         attr3_ = attr;
         value3_ = value;
         break;
      case 4:
         ObjectStore.dirty(this);
         attr4_ = attr;
         value4_ = value;
         break;
      case 5:
         ObjectStore.dirty(this);
         attr5_ = attr;
         value5_ = value;
         break;
      case 6:
         ObjectStore.dirty(this);
         attr6_ = attr;
         value6_ = value;
         break;
      case 7:
         ObjectStore.dirty(this);
         attr7_ = attr;
         value7_ = value;
         break;
      case 8:
         ObjectStore.dirty(this);
         attr8_ = attr;
         value8_ = value;
         break;
      default:
         throw new Error("Bad slot number");
      }
   }
   public void initializeContents(GenericObject gw$)
   {
      final ClassInfo classInfo$ = myOdiClassInfoInstance;
      // Reads alternate int and object fields, with slot n's id at field 2n-1 and its value at 2n,
      // so slot 8 uses fields 15 and 16.
      attr1_ = gw$.getIntField(1, classInfo$);
      value1_ = gw$.getClassField(2, classInfo$);
      attr2_ = gw$.getIntField(3, classInfo$);
      value2_ = gw$.getClassField(4, classInfo$);
      attr3_ = gw$.getIntField(5, classInfo$);
      value3_ = gw$.getClassField(6, classInfo$);
      attr4_ = gw$.getIntField(7, classInfo$);
      value4_ = gw$.getClassField(8, classInfo$);
      attr5_ = gw$.getIntField(9, classInfo$);
      value5_ = gw$.getClassField(10, classInfo$);
      attr6_ = gw$.getIntField(11, classInfo$);
      value6_ = gw$.getClassField(12, classInfo$);
      attr7_ = gw$.getIntField(13, classInfo$);
      value7_ = gw$.getClassField(14, classInfo$);
      attr8_ = gw$.getIntField(15, classInfo$);
      value8_ = gw$.getClassField(16, classInfo$);
      // The superclass reads its own state only after all sixteen slot fields are set.
      super.initializeContents(gw$);
   }
   public void flushContents(GenericObject gw$)
   {
      final ClassInfo classInfo$ = myOdiClassInfoInstance;
      // Field numbers and order must mirror initializeContents, or a reload would put ids and
      // values in the wrong slots.
      gw$.setIntField(1, attr1_, classInfo$);
      gw$.setClassField(2, value1_, classInfo$);
      gw$.setIntField(3, attr2_, classInfo$);
      gw$.setClassField(4, value2_, classInfo$);
      gw$.setIntField(5, attr3_, classInfo$);
      gw$.setClassField(6, value3_, classInfo$);
      gw$.setIntField(7, attr4_, classInfo$);
      gw$.setClassField(8, value4_, classInfo$);
      gw$.setIntField(9, attr5_, classInfo$);
      gw$.setClassField(10, value5_, classInfo$);
      gw$.setIntField(11, attr6_, classInfo$);
      gw$.setClassField(12, value6_, classInfo$);
      gw$.setIntField(13, attr7_, classInfo$);
      gw$.setClassField(14, value7_, classInfo$);
      gw$.setIntField(15, attr8_, classInfo$);
      gw$.setClassField(16, value8_, classInfo$);
      super.flushContents(gw$);
   }
   public void clearContents()
   {
      // Ids are set to 0 and values to null, then the superclass clears its own state.
      attr1_ = 0;
      value1_ = null;
      attr2_ = 0;
      value2_ = null;
      attr3_ = 0;
      value3_ = null;
      attr4_ = 0;
      value4_ = null;
      attr5_ = 0;
      value5_ = null;
      attr6_ = 0;
      value6_ = null;
      attr7_ = 0;
      value7_ = null;
      attr8_ = 0;
      value8_ = null;
      super.clearContents();
   }
   /**
    * Calls only the superclass, leaving every slot at the Java defaults, 0 and null, not the -1
    * used by the Type constructor.
    */
   public Entity8Slots(ClassInfo classInfo$)
   {
      super(classInfo$);
   }
   /**
    * Set once when the class initializes. It is null when Class.forName throws
    * ClassNotFoundException, and that null is then passed to every getIntField, getClassField,
    * setIntField and setClassField call.
    */
   static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
   private static final ClassInfo getClassInfoInstance()
   {
      try
      {
         Class clazz = Class.forName("com.zenvenix.jdd.slot.Entity8Slots");
         return ClassInfo.get(clazz);
      }
      catch (ClassNotFoundException e1)
      {
         return null;
      }
   }
}
