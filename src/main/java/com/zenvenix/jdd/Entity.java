package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.util.OSSmallMap;
import com.zenvenix.util.OSVector;

import java.util.Iterator;
import java.util.Random;

/**
 * An Entity is an instance of a Type. It extends {@link com.zenvenix.util.OSSmallMap}
 * and stores all the attribute values inside itself, keyed by Attribute.
 * <p>
 * Attributes specified inside a Schema are called its <b>Metadata. </b>
 * The instances holding the actual data of the attributes are called <b>Entities. </b>
 *<p>
 */
public class Entity extends OSSmallMap {

    /**
     * Drawn at random once at construction and stored as field 1, so hashCode is the same after
     * every fetch.
     */
    private int persistentHashCode_;
    private Type type_;

    /**
     * Holds the pooled string values of this entity joined end to end. preFlushContents rebuilds
     * it, and preDestroyPersistent destroys it.
     */
    String allStrings_;

    private static Random hashCodeGenerator__;

    //////////////////////////////////////////////////
    // flags for diffent cases such as growing, being deleted, etc.
    private transient byte flags_;
    /**
     * flags_ is transient, so the growing and being-deleted states exist only in memory and are
     * never stored.
     */
    private static final int GROWING_FLAG = 1;  // growing
    private static final int BEING_DELETED_FLAG = 2;

    /**
     * whether the object is in growing state, i.e. whether
     * the OSSmallMap is growing
     * @return true if the object is growing; otherwise false.
     */
    private boolean growing() {
        return ((flags_ & GROWING_FLAG) != 0);
    }

    /**
     * Sets the flag to indicate that the object is growing
     */
    private void setGrowingFlag() {
        flags_ |= GROWING_FLAG;
    }

    /**
     * clear the growing state because the object is not growing now
     */
    private void unsetGrowingFlag() {
        flags_ &= ~GROWING_FLAG;
    }

    /**
     * Sets the flag to indicate that the object is being deleted.
     */
    private void setBeingDeletedFlag() {
        flags_ |= BEING_DELETED_FLAG;
    }
    //////////////////////////////////////////////////


    /**
     * The odi hashcode is invariant
     */
    protected final static int genHashCode()
    {
        // The debugging mode seeds with 1, so hash codes repeat from run to run. nextInt can
        // return any int, negative or duplicate. Equality is by identity, not by hash code.
        if (hashCodeGenerator__ == null) {
            if ( SchemaElement.debugging) hashCodeGenerator__ = new Random(1);
                 else  hashCodeGenerator__ = new Random();
        }
        return hashCodeGenerator__.nextInt();
    }


    //////////////////////////////////////////////////////
    // ODI contents methods
    //////////////////////////////////////////////////////


    public void preClearContents() {
        super.preClearContents();
    }

    public void postInitializeContents() {
        super.postInitializeContents();
    }

   public void preDestroyPersistent() {
        // The fetch makes allStrings_ hold its stored value before it is destroyed below.
        ObjectStore.fetch(this); // necessary
        super.preDestroyPersistent();
        if ( allStrings_ != null ) ObjectStore.destroy(allStrings_);
    }

    public void preFlushContents() {
         // join the pooled string values into allStrings_, unless one of them is new
         int allStringsLength = 0;
         boolean stringUpdate = false;
         // First pass: sum the lengths of the set pooled strings and note whether any of them is
         // new. If one is new, allStrings_ is left as it was.
         for (Iterator entityAttrs = type().attrs().iterator(); entityAttrs.hasNext();) {
             Attribute a = (Attribute) entityAttrs.next();
             if (a instanceof StringAttribute) {
                 StringAttribute sa = (StringAttribute) a;
                 if ( sa.isPooled() && !sa.isUnset(this) ) {
                     // Once stringUpdate is true, the short-circuit skips further isNew calls.
                     stringUpdate = stringUpdate || sa.isNew(this);
                     allStringsLength += sa.get(this).length();
                 }
             }
         }
         if (! stringUpdate) {
             // Second pass: append each pooled value and record its offset. For "ab" then "cde",
             // allStrings_ becomes "abcde" with offsets 0 and 2, and the total is 5.
             StringBuffer sb = new StringBuffer(allStringsLength);
             int stringOffset = 0;
             for (Iterator entityAttrs = type().attrs().iterator(); entityAttrs.hasNext();) {
                 Attribute a = (Attribute) entityAttrs.next();
                 if (a instanceof StringAttribute) {
                     StringAttribute sa = (StringAttribute) a;
                     if (sa.isPooled() && !sa.isUnset(this) ) {
                         String value = sa.get(this);
                         sb.append(value);
                         sa.putStringPoolOffset(this,stringOffset,value);
                         stringOffset += value.length();
                     }
                 }
             }
             // Both passes must visit the same attributes, in the same order, with the same
             // values. Otherwise the totals differ and an Error is thrown.
             if (sb.length() != allStringsLength || stringOffset != allStringsLength)
                  throw new Error("Assertion failure");
             allStrings_ = sb.toString();
         }

        super.preFlushContents();
    }

    //////////////////////////////////////////////////////
    // Non-ODI methods
    //////////////////////////////////////////////////////

    private Attribute attrById(int attrId, boolean clustered) {
        // Clustered ids index the database root vector "allAttrs". Other ids resolve through
        // type_.
        ObjectStore.fetch(this);
        return  (!clustered ? type_.attrById(attrId)
                 : (Attribute) ((OSVector) Database.of(this).getRoot("allAttrs")).get(attrId) );
    }


    /**
     *  Create an Entity for a given Type.
     * @param type
     */
    public Entity(Type type) {
        super();
        flags_ = 0;
        type_ = type;
        // The hash code is fixed here and never reassigned, except by initializeContents and
        // clearContents.
        persistentHashCode_ = genHashCode();
    }

    /**
     * Retrieves the Type for this Entity, that is specified by a schema for an
     * application.
     *
     * @return The Type of this Entity.
     */
    public Type type() {
        ObjectStore.fetch(this);
        return type_;
    }

    /**
     *
     * @param key An Attribute object.
     * @return The value of Attribute <b>key </b> for this Entity, maybe null.
     * @exception ClassCastException If <b>key </b> is not an attribute object, i.e. not
     * an instance of the class Attribute.
     */
    public Object get(Object key) {
        return ((Attribute) key).getObject(this);
    }

    /**
     * Sets the value of this attribute for a given Entity, and
     * returns the old value if any.
     *
     * @return The old value of Attribute for <b>key </b> for this Entity,
     * or null if unset.
     * @param key An Attribute object.
     * @param value The value for Attribute for <b>key </b> for this Entity.
     */
    public synchronized Object put(Object key, Object value) {

        // while growing, entries go straight into the map
        if (growing()) return super.put(key, value);

        // The old value is read before putObject replaces it. While grow() runs, put skips this
        // path and stores straight into the map, bypassing Attribute.putObject.
        Object old = this.get(key);
        ((Attribute) key).putObject(this, value);
        return old;
    }

    /**
     * @exception ClassCastException If <b>key </b> is not an Attribute object.
     */
    public synchronized Object remove(Object key) {
        // The old value is read before unset removes it.
        Object old = get(key);
        ((Attribute) key).unset(this);
        return old;
    }

    /**
     * Remove the value of the specified <b>attr </b> for
     * this entity.
     * @param attr The attribute to unset
     */
    public void unset(Attribute attr) {
        attr.unset(this);
    }


    /**
     *
     * Tests if the value of the specified <b>attr </b> for
     * this entity is unset.
     * @param attr The attribute to be checked
     * @return <code>true</code> If the specified <b>attr </b> for
     * this entity is unset otherwise <code>false</code>
     */
    public boolean isUnset(Attribute attr) {
        return attr.isUnset(this);
    }

    /**
     * Gets the value for the attribute named <b>attr </b> for
     * this Entity. Similar to get(Object key) except the key is a name here.
     *
     * @param attr Name of the attribute to retrieve.
     * @return The value of the requested attribute.
     * @exception InvalidAttrException if there's no Attribute with name <b>attr </b> for a given Entity.
     */
    public Object get(String attr) {
        ObjectStore.fetch(this); // anything could have changed since mapped in
        // findAttr returning null means the name is unknown, which raises InvalidAttrException.
        Attribute a = type_.findAttr(attr);
        if (a == null)
            throw new InvalidAttrException("Type " + type_.name() + " doesn't have the attr " + attr);
        else
            return (a.getObject(this));
    }

    /**
     * Sets the value <b>value </b> for the attribute named <b>attr </b> for
     * this Entity. Similar to put(Object key, Object value) except the key is a name here.
     *
     * @param attr Name of the attribute to set.
     * @param value The value of the attribute to set.
     * @exception  InvalidAttrException if there's no Attribute with name <b>attr </b> for a given Entity.
     */
    public void put(String attr, Object value){
        ObjectStore.fetch(this); // anything could have changed since mapped in
        Attribute a = type_.findAttr(attr);
        if (a == null)
            throw new InvalidAttrException("Type " + type_.name() + " doesn't have the attr " + attr);
        else
            a.putObject(this, value);
    }

    /**
     * Deletes this Entity: removes it from the entities of its Type,
     * deletes its attribute values and destroys it. Does nothing if
     * the Entity is already being deleted.
     */
    public synchronized void delete() {
        // The flag is set before any removal, so a repeated or nested call returns at once. The
        // flag is transient and does not survive a fetch from the store.
        if (beingDeleted()) return;
        setBeingDeletedFlag();
        // The entity leaves its Type's entity set before its attribute values are deleted. It is
        // destroyed last.
        type().entitiesWriteable().remove(this);
        for (Iterator entityAttrs = type().attrs().iterator(); entityAttrs.hasNext();) {
            Attribute a = (Attribute) entityAttrs.next();
            a.deleteAttrForEntity(this);
        }
        ObjectStore.destroy(this);
    }

    public boolean beingDeleted() {
        return ((flags_ & BEING_DELETED_FLAG) != 0);
    }


    /**
     * Changes the Type of this Entity to another one. The values of the
     * attributes that the new Type does not have are deleted; the others
     * are kept. The new Type must be in the same segment as this Entity.
     *
     */
    public synchronized void changeTypeTo(Type newType) {
        ObjectStore.fetch(this); // anything could have changed since mapped in
        // The segment check happens before any change, so a rejected call leaves type and values
        // untouched.
        if (Segment.of(newType) != Segment.of(this)) {
            throw new IllegalArgumentException("You can't change to a Type that's in a different segment or database");
        }

        // Walks the old Type's attributes. Values of attributes that the new Type shares are kept.
        for (Iterator entityAttrs = type().attrs().iterator(); entityAttrs.hasNext();) {
            Attribute a = (Attribute) entityAttrs.next();
            if (!(newType.attrs().contains(a)))
                a.deleteAttrForEntity(this);
        }
        // Must run while type_ still names the old Type, because type() reads type_.
        type().entitiesWriteable().remove(this);
        type().removeFromAncestorExtentIndexes(this);
        // Marked dirty before type_ is reassigned, so the new Type is part of what gets written.
        ObjectStore.dirty(this);
        this.type_ = newType;
        newType.addToExtent(this);
    }

    // Access by attribute id instead of searching for the Attribute by name.
    // Clustered attributes are looked up in the database root "allAttrs".

    /**
     * This is used to access attributes of clustered Entities.
     * <p>
     *
     */
     public final  Object getObjectByAttrId(int attrId, boolean clustered) {
        // These ByAttrId methods are the targets of the strings built by getMethodString, for
        // example "getIntByAttrId(3,false)".
        return (attrById(attrId,clustered).getObject(this));
    }

    /**
     * This is used to access attributes of clustered Entities.
     * <p>
     *
     */
    public final  Entity getEntityByAttrId(int attrId, boolean clustered) {
        return (Entity) (attrById(attrId,clustered).getObject(this));
    }

    /**
     * This is used to access String attributes by attribute id.
     *
     *<pre>
     * See {@link StringAttribute StringAttribute}
     *</pre>
     */
    public final  String getStringByAttrId(int attrId, boolean clustered) {
        // If the attribute at attrId is of another kind, the cast throws ClassCastException.
        return (((StringAttribute)attrById(attrId,clustered)).get(this));
    }

    /**
     * This is used to access int attributes by attribute id.
     *
     *<pre>
     * See {@link IntAttribute IntAttribute}
     *</pre>
     */
    public final  int getIntByAttrId(int attrId, boolean clustered) {
        return (((IntAttribute)attrById(attrId,clustered)).get(this));
    }

    /**
     * This is used to access long attributes by attribute id.
     *
     *<pre>
     * See {@link LongAttribute LongAttribute}
     *</pre>
     */
    public final  long getLongByAttrId(int attrId, boolean clustered) {
        return (((LongAttribute)attrById(attrId,clustered)).get(this));
    }

    /**
     * This is used to access double attributes by attribute id.
     *
     *<pre>
     * See {@link DoubleAttribute DoubleAttribute}
     *</pre>
     */
    public final  double getDoubleByAttrId(int attrId, boolean clustered) {
        return (((DoubleAttribute)attrById(attrId,clustered)).get(this));
    }

    /**
     * This is used to access boolean attributes by attribute id.
     *
     *<pre>
     * See {@link BooleanAttribute BooleanAttribute}
     *</pre>
     */
    public final  boolean getBooleanByAttrId(int attrId, boolean clustered) {
        return (((BooleanAttribute)attrById(attrId,clustered)).get(this));
    }


    /**
     * grow the storage area to accomodate more attributes
     */
    protected synchronized void grow() {
        try {
            // The flag is set inside try, so finally clears it even if super.grow throws.
            setGrowingFlag();
            super.grow();
        } finally {
            unsetGrowingFlag();
        }
    }

    /**
     * In contrast to get(Object key), retreives the stored value of the specified
     * <b>attr</b> directly from the map.
     */
    protected Object storageGet(Attribute attr) {
        // The storage methods touch the map directly, without the Attribute logic that get, put
        // and remove go through.
        return super.get(attr);
    };

    /**
     * In contrast to put(key,value), assigns the given <b>value</b>
     * to the specified attribute <b>attr</b> directly in the map.
     */
    protected Object storagePut(Attribute key, Object value) {
        return super.put(key, value);
    }

    /**
     * In contrast to remove(Object key), removes the value
     * of the specified attribute <b>attr</b> directly from the map.
     */
    protected Object storageRemove(Attribute attr) {
        return super.remove(attr);
    }

    /**
     * Similar to Object.equals(Object obj) method, tests that
     * the given object <b>obj</b> is same as current object.
     */
    public boolean equals(Object obj) {
        // Identity equality. It stays consistent with hashCode, which is fixed per entity.
        return (obj == this);
    }

    /**
     * Returns the persistent hash code of this Entity.
    */
    public int hashCode() {
        // The fetch is needed because persistentHashCode_ is not loaded until the entity is
        // fetched.
        ObjectStore.fetch(this);
        return persistentHashCode_;
    }


    //////////////////////////////////////////////////////
    // ODI contents methods
    //////////////////////////////////////////////////////

   public void initializeContents(GenericObject here) {
    // bind the fields from the persistent store
    ClassInfo ci = myOdiClassInfoInstance;
    // Field numbers 1 to 3 must match flushContents and the layout in this class's ClassInfo.
    persistentHashCode_ = here.getIntField(1,ci);
    type_ = (Type) here.getClassField(2,ci);
    allStrings_ = here.getStringField(3,ci);
    super.initializeContents(here);
   }

   public void flushContents(GenericObject here) {
    ClassInfo c = myOdiClassInfoInstance;
    here.setIntField(1,persistentHashCode_,c);
    here.setClassField(2,type_,c);
    here.setStringField(3,allStrings_,c);

    super.flushContents(here);
   }

   public void clearContents() {
    persistentHashCode_=0;
    type_=null;
    allStrings_=null;
    super.clearContents();
   }

   static ClassInfo myOdiClassInfoInstance
            = getClassInfoInstance();

   /**
    * Create an Entity from its ClassInfo.
    * @param init The ClassInfo of this class.
    * @see com.zenvenix.Field
    */
   public Entity(ClassInfo init) {
       super(init);
   }

   private static final ClassInfo getClassInfoInstance() {
      try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.Entity"));
      } catch (ClassNotFoundException c) {
        return null;
      }
   }

}//class
