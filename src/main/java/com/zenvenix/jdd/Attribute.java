package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.rel.EntityAttribute;
import com.zenvenix.jdd.rel.IndexedOneToMany;
import com.zenvenix.util.OSSmallMap;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.OSVector;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * An <b>Attribute</b> describes one named value that the entities of a
 * Type may hold. The values themselves are kept in each Entity, keyed by
 * the Attribute. This class holds values of any class given at creation;
 * its subclasses hold ints, longs, doubles, booleans, Strings and
 * relationships.
 * <p>
 * An attribute belongs to the Type it is defined on and to all subtypes
 * of that Type. It also has an id, its position in the database-wide
 * list of attributes, by which queries and indexes refer to it.
 */
public class Attribute extends SchemaElement {

    // Storage modes and other properties, kept as bits of flags_.
    private static final int CLUSTERED = 1;
    private static final int TRANSIENT = 2;
    private static final int NATIVE = 4;
    private static final int REQUIRED = 8;
    private static final int IMMUTABLE = 16;

    // Persistent fields, in the order of initializeContents and flushContents.
    private Type definedOnType_;
    int id_;
    Object defaultValue_;
    private String valueClassName_;
    private int flags_;

    /**
     * The indexes that have this attribute at the head of their path: each key,
     * a collection or relationship, maps to an OSVector of paths with one entry
     * per registration. A null key stands for the entity sets of the types, an
     * Extent for a super index, an IndexedOneToMany for its member sets. Null
     * until the first index is registered.
     */
    private OSSmallMap indexes_;

    // The value class, loaded from valueClassName_ on first use.
    private transient Class valueClass_;

    /**
     * Create an Attribute named <b>name</b> for the Type <b>type</b>, whose
     * values are instances of <b>valueClass</b>.
     *
     * @param type The Type for whom we're creating this attribute.
     * @param name The name of the attribute to create.
     * @param valueClass The class of the values of this attribute.
     * @exception IllegalArgumentException If the Type or one of its
     * subtypes already has an attribute of that name.
     */
    public Attribute(Type type, String name, Class valueClass) {
        this(type, name, valueClass, false);
    }

    /**
     * Create an Attribute named <b>name</b> for the Type <b>type</b>, whose
     * values are instances of <b>valueClass</b>. The relationships create
     * their helper attributes this way, with <b>isTransient</b> true.
     *
     * @param type The Type for whom we're creating this attribute.
     * @param name The name of the attribute to create.
     * @param valueClass The class of the values of this attribute.
     * @param isTransient True if the attribute starts in the transient
     * storage mode, see {@link #makeTransient}.
     * @exception IllegalArgumentException If the Type or one of its
     * subtypes already has an attribute of that name.
     */
    public Attribute(Type type, String name, Class valueClass, boolean isTransient) {
        // The ClassInfo constructor gives this attribute its own hash code.
        super((ClassInfo) null);
        // The name and type must be set first: addAttr reads the name, and a relationship's
        // inverse asks for definedOnType before the subclass constructor returns.
        name_ = name;
        definedOnType_ = type;
        valueClass_ = valueClass;
        valueClassName_ = valueClass.getName();
        if (isTransient)
            flags_ = TRANSIENT;
        // A name clash throws here, before an id is taken.
        type.addAttr(this);

        // The id is the position in the database's allAttrs root, which Type created.
        OSVector allAttrs = (OSVector) Database.of(type).getRoot("allAttrs");
        id_ = allAttrs.size();
        allAttrs.add(this);
    }

    /**
     * Gets the Type this attribute was created on. Subtypes of it
     * have the attribute too.
     *
     * @return The Type this attribute is defined on.
     */
    public Type definedOnType() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return definedOnType_;
    }

    /**
     * Gets the id of this attribute, which is unique within its database.
     * {@link Type#attrById Type.attrById} finds the attribute from it.
     *
     * @return The id of this attribute.
     */
    public int getId() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return id_;
    }

    /**
     * Gets the value of this attribute for a given Entity.
     *
     * @param receiver The Entity whose attribute we're trying to read.
     * @return The value, or the default value if the attribute is unset.
     */
    public Object getObject(Entity receiver) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        Object o = getInternal(receiver);
        return (o == null) ? defaultValue_ : o;
    }

    /**
     * Sets the value of this attribute for a given Entity. A null value
     * unsets the attribute.
     *
     * @param receiver The Entity whose attribute we're trying to modify.
     * @param value The new value, an instance of the class of this attribute.
     * @exception ClassCastException If <b>value</b> is not an instance of
     * the class of this attribute.
     * @exception InvalidAttrException If this attribute is immutable and
     * <b>receiver</b> is already in the extent of its Type.
     */
    public void putObject(Entity receiver, Object value) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (value != null && !valueClass().isInstance(value)) {
            throw new ClassCastException(name()+" value should be a "+valueClass().getName());
        }
        putInternal(receiver, value);
    }

    /**
     * Gets the stored value, with no default: null if the attribute is unset.
     */
    protected Object getInternal(Entity receiver) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return storageGet(receiver);
    }

    /**
     * Stores a value without checking its class. Null unsets the attribute,
     * so that null is never stored. The indexes that have this attribute at
     * the head of their path are kept up to date.
     */
    protected void putInternal(Entity receiver, Object value) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (value == null) {
            unset(receiver);
            return;
        }
        // Index paths rely on an immutable attribute keeping its value once the entity is in
        // the extent.
        if (isImmutable() && receiver.type().isInExtent(receiver)) {
            throw new InvalidAttrException(name()+" is immutable, and the entity is already in the extent of "+
                                           receiver.type().name());
        }
        ArrayList left = leaveIndexes(receiver);
        storagePut(receiver, value);
        rejoinIndexes(receiver, left);
    }

    /**
     * Removes the value of this attribute for a given Entity, so that it
     * reads as the default value.
     *
     * @param receiver The Entity whose attribute is unset.
     */
    public void unset(Entity receiver) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        ArrayList left = leaveIndexes(receiver);
        storageUnset(receiver);
        rejoinIndexes(receiver, left);
    }

    /**
     * Tests if no value of this attribute is stored for a given Entity.
     *
     * @param receiver The Entity to test.
     * @return true If the attribute is unset for <b>receiver</b>.
     */
    public boolean isUnset(Entity receiver) {
        return getInternal(receiver) == null;
    }

    /**
     * Reads the value from the Entity's own storage. Subclasses may keep
     * their values elsewhere.
     */
    protected Object storageGet(Entity receiver) {
        return receiver.storageGet(this);
    }

    /**
     * Writes the value into the Entity's own storage.
     *
     * @return The value stored before, or null.
     */
    protected Object storagePut(Entity receiver, Object value) {
        return receiver.storagePut(this, value);
    }

    /**
     * Removes the value from the Entity's own storage.
     *
     * @return The value stored before, or null.
     */
    protected Object storageUnset(Entity receiver) {
        return receiver.storageRemove(this);
    }

    /**
     * Removes the value and deletes what it refers to. Here that is only
     * the unset; subclasses whose values are entities or collections delete
     * those as well.
     */
    protected void cascadeDelete(Entity receiver) {
        unset(receiver);
    }

    /**
     * Called for an Entity that is deleted, or that changes to a Type
     * without this attribute. The value is unset, so that a relationship
     * lets go of the entities on its other side without deleting them.
     */
    protected void deleteAttrForEntity(Entity receiver) {
        unset(receiver);
    }

    /**
     * Sets the value that an unset attribute reads as.
     *
     * @param value The default value.
     */
    public void setDefaultValue(Object value) {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        defaultValue_ = value;
    }

    /**
     * Gets the class of the values of this attribute.
     */
    Class valueClass() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (valueClass_ == null)
            valueClass_ = Type.classForName(valueClassName_);
        return valueClass_;
    }

    /**
     * Sets the clustered storage mode. Queries and indexes then find this
     * attribute by its id through the database of the entity rather than
     * through the entity's Type.
     */
    public void makeClustered() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        flags_ |= CLUSTERED;
    }

    /**
     * Sets the transient storage mode. Like the other storage modes, it is
     * recorded with the attribute; the values are kept in the Entity in
     * every mode.
     */
    public void makeTransient() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        flags_ |= TRANSIENT;
    }

    /**
     * Sets the native storage mode.
     */
    public void makeNative() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        flags_ |= NATIVE;
    }

    /**
     * Makes this attribute required: {@link Type#addToExtent Type.addToExtent}
     * refuses an Entity for which it is unset.
     */
    public void makeRequired() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        flags_ |= REQUIRED;
    }

    /**
     * Makes this attribute immutable: its value can't be changed once the
     * Entity is in the extent of its Type. Only immutable attributes may
     * follow the first one in an index path.
     */
    public void makeImmutable() {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        flags_ |= IMMUTABLE;
    }

    public boolean isClustered() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return (flags_ & CLUSTERED) != 0;
    }

    public boolean isTransient() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return (flags_ & TRANSIENT) != 0;
    }

    public boolean isNative() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return (flags_ & NATIVE) != 0;
    }

    public boolean isRequired() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return (flags_ & REQUIRED) != 0;
    }

    public boolean isImmutable() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return (flags_ & IMMUTABLE) != 0;
    }

    //package
    String getMethodString() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // An entity-valued attribute yields an Entity, so that a path such as $address.$city can
        // go on from it. For id_ 5, unclustered, this gives "getEntityByAttrId(5,false)".
        if (this instanceof EntityAttribute)
            return "getEntityByAttrId("+id_+","+isClustered()+")";
        return "getObjectByAttrId("+id_+","+isClustered()+")";
    }

    /**
     * Returns the index just past the attribute name that starts at
     * <b>start</b> in <b>s</b>: the name ends at the first character that
     * can't be part of a Java identifier, such as '.'.
     */
    static int scanAttributeName(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isJavaIdentifierPart(s.charAt(end)))
            end++;
        return end;
    }

    /**
     * Records that <b>coll</b> has an index on <b>path</b>, with this
     * attribute at its head. A null <b>coll</b> stands for the entity set of
     * a Type, an Extent for a super index.
     */
    void addIndexedCollection(OSTreeSet coll, String path) {
        addIndexEntry(coll, path);
    }

    /**
     * Undoes one {@link #addIndexedCollection addIndexedCollection}.
     */
    void dropIndexedCollection(OSTreeSet coll, String path) {
        dropIndexEntry(coll, path);
    }

    /**
     * Records that the member sets of <b>rel</b> have an index on
     * <b>path</b>, with this attribute at its head.
     */
    public void addIndexedRel(IndexedOneToMany rel, String path) {
        addIndexEntry(rel, path);
    }

    /**
     * Undoes one {@link #addIndexedRel addIndexedRel}.
     */
    public void dropIndexedRel(IndexedOneToMany rel, String path) {
        dropIndexEntry(rel, path);
    }

    private void addIndexEntry(Object key, String path) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (indexes_ == null) {
            if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
            indexes_ = new OSSmallMap();
        }
        OSVector paths = (OSVector) indexes_.get(key);
        if (paths == null) {
            paths = new OSVector();
            indexes_.put(key, paths);
        }
        paths.add(path);
    }

    private void dropIndexEntry(Object key, String path) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (indexes_ == null) return;
        OSVector paths = (OSVector) indexes_.get(key);
        if (paths == null) return;
        paths.remove(path);
        if (paths.isEmpty())
            indexes_.remove(key);
    }

    /**
     * Takes <b>e</b> out of the indexes of each registered collection that
     * holds it, before this attribute's value for it changes.
     *
     * @return The collections it was taken out of, or null if none.
     */
    private ArrayList leaveIndexes(Entity e) {
        if (indexes_ == null || indexes_.isEmpty()) return null;
        ArrayList left = null;
        for (Iterator keys = indexes_.keySet().iterator(); keys.hasNext();) {
            OSTreeSet coll = indexedCollectionOf(keys.next(), e);
            if (coll != null) {
                coll.removeFromIndex(e);
                if (left == null) left = new ArrayList();
                left.add(coll);
            }
        }
        return left;
    }

    /**
     * Puts <b>e</b> back into the indexes it was taken out of, once the
     * value has changed, where it is still a member. An entity being
     * deleted has already left its sets, so it stays out.
     */
    private void rejoinIndexes(Entity e, ArrayList left) {
        if (left == null) return;
        for (Iterator iter = left.iterator(); iter.hasNext();) {
            OSTreeSet coll = (OSTreeSet) iter.next();
            if (coll.contains(e))
                coll.addToIndex(e);
        }
    }

    /**
     * Gets the collection registered under <b>key</b> whose indexes may
     * hold <b>e</b>, or null if there is none.
     */
    private OSTreeSet indexedCollectionOf(Object key, Entity e) {
        if (key == null) {
            // The entity set of e's own Type.
            OSTreeSet entities = e.type().entitiesWriteable();
            return (entities != null && entities.contains(e)) ? entities : null;
        }
        if (key instanceof Extent) {
            // addToExtent puts the entity into the extent indexes of its Type's ancestors, and on
            // delete nothing else takes it out of them: it has already left its Type's set.
            Extent extent = (Extent) key;
            return (ObjectStore.isPersistent(e) && e.type().conformsTo(extent.type())) ? extent : null;
        }
        // The member set of e's owner.
        IndexedOneToMany rel = (IndexedOneToMany) key;
        Entity owner = rel.toOneAttr().get(e);
        return (owner == null) ? null : (OSTreeSet) rel.get(owner);
    }

    /**
     * Reads the fields of this attribute from the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void initializeContents(GenericObject here) {
        ClassInfo c = myOdiClassInfoInstance;
        // Field numbers follow the declaration order of the persistent fields.
        definedOnType_ = (Type) here.getClassField(1,c);
        id_ = here.getIntField(2,c);
        defaultValue_ = here.getClassField(3,c);
        valueClassName_ = here.getStringField(4,c);
        flags_ = here.getIntField(5,c);
        indexes_ = (OSSmallMap) here.getClassField(6,c);
        super.initializeContents(here);
    }

    /**
     * Writes the fields of this attribute to the persistent store.
     * Implements a method of the interface IPersistent.
     */
    public void flushContents(GenericObject here) {
        ClassInfo c = myOdiClassInfoInstance;
        here.setClassField(1,definedOnType_,c);
        here.setIntField(2,id_,c);
        here.setClassField(3,defaultValue_,c);
        here.setStringField(4,valueClassName_,c);
        here.setIntField(5,flags_,c);
        here.setClassField(6,indexes_,c);
        super.flushContents(here);
    }

    /**
     * Clears the fields of this attribute.
     * Implements a method of the interface IPersistent.
     */
    public void clearContents() {
        definedOnType_ = null;
        id_ = 0;
        defaultValue_ = null;
        valueClassName_ = null;
        valueClass_ = null;
        flags_ = 0;
        indexes_ = null;
        super.clearContents();
    }

   static ClassInfo myOdiClassInfoInstance
            = getClassInfoInstance();

   /**
    * Create an Attribute from its ClassInfo.
    * @param init The ClassInfo of this class.
    * @see com.zenvenix.Field
    */
   public Attribute(ClassInfo init) {
       super(init);
   }

   private static final ClassInfo getClassInfoInstance() {
      try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.Attribute"));
      } catch (ClassNotFoundException c) {
        return null;
      }
   }

}
