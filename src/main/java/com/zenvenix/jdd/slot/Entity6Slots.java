/*
 * Holds six attribute-value slots as twelve fields, each slot being an int attribute id and an
 * Object value, and answers the superclass's slot questions through findSlot, slotAttrId,
 * slotValue and putSlot. In these methods, ObjectStore.fetch(this) precedes each read of the
 * fields and ObjectStore.dirty(this) precedes each write. initializeContents and flushContents
 * move the twelve fields to and from a GenericObject by field number, using the ClassInfo held in
 * myOdiClassInfoInstance.
 */
package com.zenvenix.jdd.slot;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Type;

public class Entity6Slots extends EntityWithSlots
{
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
   /**
    * Marks all six ids -1 so that findSlot reports slot 1 as the first free one.
    */
   public Entity6Slots(Type type)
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
   }
   /**
    * Gives the superclass the upper bound for the slot numbers accepted by slotAttrId, slotValue
    * and putSlot.
    */
   protected int numSlots()
   {
      return 6;
   }
   // Returns the slot holding id, the negated number of the first free slot, or 0 when all slots are taken.
   protected int findSlot(int id)
   {
      ObjectStore.fetch(this);
      // Each slot is tested for a match before it is tested for being free, so findSlot(-1)
      // returns the first free slot as a positive number. With ids 4, 8, -1, findSlot(8) returns 2
      // and findSlot(5) returns -3.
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
      // Slots after the first free one are never examined, so an id stored past a gap is not
      // found.
      if (attr6_ == -1)
      {
         return -6;
      }
      // 0 can only mean all six ids are set and none equals id, because valid slot numbers start
      // at 1.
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
      default:
         // Raised for any slot outside 1 to 6, including 0 and the negative numbers findSlot
         // returns, so those must be negated or checked before use.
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
      default:
         throw new Error("Bad slot number");
      }
   }
   protected void putSlot(int slot, int attr, Object value)
   {
      ObjectStore.fetch(this);
      // fetch happens even for an invalid slot, while dirty is only called in a matching case. For
      // example, putSlot(5, 12, v) sets attr5_ to 12 and value5_ to v.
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
      default:
         throw new Error("Bad slot number");
      }
   }
   public void initializeContents(GenericObject gw$)
   {
      final ClassInfo classInfo$ = myOdiClassInfoInstance;
      // Reads alternate int and object fields, with slot n's id at 2n-1 and its value at 2n, so
      // slot 6 uses fields 11 and 12.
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
      super.initializeContents(gw$);
   }
   public void flushContents(GenericObject gw$)
   {
      final ClassInfo classInfo$ = myOdiClassInfoInstance;
      // Field numbers and order must match initializeContents, or ids and values would be read
      // back into the wrong slots.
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
      super.flushContents(gw$);
   }
   public void clearContents()
   {
      // Ids become 0 and values null before the superclass clears its own state.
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
      super.clearContents();
   }
   /**
    * Leaves every slot at the Java defaults, with ids 0, not -1.
    */
   public Entity6Slots(ClassInfo classInfo$)
   {
      super(classInfo$);
   }
   /**
    * Looked up once through Class.forName when the class initializes, and null if that lookup
    * throws ClassNotFoundException.
    */
   static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
   private static final ClassInfo getClassInfoInstance()
   {
      try
      {
         Class clazz = Class.forName("com.zenvenix.jdd.slot.Entity6Slots");
         return ClassInfo.get(clazz);
      }
      catch (ClassNotFoundException e1)
      {
         return null;
      }
   }
}
