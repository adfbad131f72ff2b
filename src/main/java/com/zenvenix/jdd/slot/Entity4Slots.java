/*
 * Keeps up to four attribute-value pairs in plain fields, each slot holding an int attribute id
 * and an Object value, and serves the superclass's slot lookups through findSlot, slotAttrId,
 * slotValue and putSlot. In those methods, ObjectStore.fetch(this) comes before any read of a slot
 * field and ObjectStore.dirty(this) before any write. initializeContents and flushContents copy
 * the eight fields to and from a GenericObject by field number, using the ClassInfo kept in a
 * static field.
 */
package com.zenvenix.jdd.slot;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Type;

public class Entity4Slots extends EntityWithSlots
{
   private int attr1_;
   private Object value1_;
   private int attr2_;
   private Object value2_;
   private int attr3_;
   private Object value3_;
   private int attr4_;
   private Object value4_;
   /**
    * Every attribute id starts at -1, the value findSlot reads as a free slot.
    */
   public Entity4Slots(Type type)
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
   }
   protected int numSlots()
   {
      return 4;
   }
   // Returns the slot holding id, the negated number of the first free slot, or 0 when all slots are taken.
   protected int findSlot(int id)
   {
      ObjectStore.fetch(this);
      // The scan stops at the first free slot, so it relies on used slots being packed from slot
      // 1. With attr1_ = 7 and attr2_ = -1, findSlot(9) returns -2 without looking at slots 3 and
      // 4.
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
      default:
         // Error is not an Exception, so a catch (Exception) in a caller does not absorb a slot
         // number outside 1 to 4.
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
      default:
         throw new Error("Bad slot number");
      }
   }
   protected void putSlot(int slot, int attr, Object value)
   {
      ObjectStore.fetch(this);
      // dirty is only reached inside a valid case, so a bad slot number throws without marking the
      // object changed.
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
      default:
         throw new Error("Bad slot number");
      }
   }
   public void initializeContents(GenericObject gw$)
   {
      final ClassInfo classInfo$ = myOdiClassInfoInstance;
      // Slot n's id is field 2n-1 and its value is field 2n, and flushContents must use the same
      // numbering.
      attr1_ = gw$.getIntField(1, classInfo$);
      value1_ = gw$.getClassField(2, classInfo$);
      attr2_ = gw$.getIntField(3, classInfo$);
      value2_ = gw$.getClassField(4, classInfo$);
      attr3_ = gw$.getIntField(5, classInfo$);
      value3_ = gw$.getClassField(6, classInfo$);
      attr4_ = gw$.getIntField(7, classInfo$);
      value4_ = gw$.getClassField(8, classInfo$);
      super.initializeContents(gw$);
   }
   public void flushContents(GenericObject gw$)
   {
      final ClassInfo classInfo$ = myOdiClassInfoInstance;
      gw$.setIntField(1, attr1_, classInfo$);
      gw$.setClassField(2, value1_, classInfo$);
      gw$.setIntField(3, attr2_, classInfo$);
      gw$.setClassField(4, value2_, classInfo$);
      gw$.setIntField(5, attr3_, classInfo$);
      gw$.setClassField(6, value3_, classInfo$);
      gw$.setIntField(7, attr4_, classInfo$);
      gw$.setClassField(8, value4_, classInfo$);
      super.flushContents(gw$);
   }
   public void clearContents()
   {
      // Ids become 0, not the -1 free marker, and values become null before the superclass clears
      // its own state.
      attr1_ = 0;
      value1_ = null;
      attr2_ = 0;
      value2_ = null;
      attr3_ = 0;
      value3_ = null;
      attr4_ = 0;
      value4_ = null;
      super.clearContents();
   }
   /**
    * Slot fields keep the Java defaults 0 and null here, unlike the Type constructor.
    */
   public Entity4Slots(ClassInfo classInfo$)
   {
      super(classInfo$);
   }
   /**
    * Set once when the class initializes. It is null if Class.forName fails, and that null is then
    * passed to every field get and set.
    */
   static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
   private static final ClassInfo getClassInfoInstance()
   {
      try
      {
         Class clazz = Class.forName("com.zenvenix.jdd.slot.Entity4Slots");
         return ClassInfo.get(clazz);
      }
      catch (ClassNotFoundException e1)
      {
         return null;
      }
   }
}
