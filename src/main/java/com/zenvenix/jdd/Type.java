package com.zenvenix.jdd;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.jdd.rel.EntityAttribute;
import com.zenvenix.jdd.slot.Entity4Slots;
import com.zenvenix.jdd.slot.Entity6Slots;
import com.zenvenix.jdd.slot.Entity8Slots;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.OSSmallSet;
import com.zenvenix.util.OSTreeMapString;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.OSVector;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * A Type represents a schema element. <p>
 *
 * A Type has associated with it a set of attributes which are
 * accessible from the Type.  <p>
 *
 */
public class Type extends SchemaElement implements IPersistentHooks {

    // Constants
    private static final int SUPER_TYPES_POS = 4;
    /**
     * Field positions used by both initializeContents and flushContents. Each field must use the
     * same position in both.
     */
    private static final int SUB_TYPES_POS = 3;
    private static final int ATTRS_POS = 5;
    private static final int ENTITY_CLASS_NAME_POS = 2;
    private static final int EXTENT_POS = 1;
    private static final int ENTITIES_POS = 6;
    private static final int DISABLED_ENTITY_INDEXES_POS = 7;

    // Instance Variables
    private Extent extent_;
    private String entityClassName_;

    /**
     * Stays null until initEntities creates it, so readers must check for null.
     */
    OSTreeSet entities_;
    private OSSmallSet subTypes_;
    private OSSmallSet superTypes_;
    private OSSmallSet attrs_;

    // Entity indexes that are covered by a super index of the same path
    private OSSmallSet disabledEntityIndexes_;

    // Transients
    private transient Set unmodifiableSubTypes_;
    /**
     * Cached read-only views built on first use. preClearContents drops them along with the
     * contents.
     */
    private transient Set unmodifiableSuperTypes_;
    private transient Set unmodifiableAttrs_;
    private transient Set unmodifiableEntities_;

    /**
     * Per-database roots, looked up again by initRoots rather than stored in this object.
     */
    private transient OSTreeMapString allTypes_;
    private transient OSVector allAttrs_;

    static ClassInfo myOdiClassInfoInstance;

    // Persistence hooks, used to reset and reinitialize the
    // transient variables.
    public void preDestroyPersistent(){}

    public void preFlushContents() {
        return;
    }
    /**
     * Transient references are dropped with the contents and rebuilt by postInitializeContents.
     */
    public void preClearContents() {
        allTypes_ = null;
        allAttrs_ = null;
        unmodifiableSubTypes_ = null;
        unmodifiableSuperTypes_ = null;
        unmodifiableAttrs_ = null;
        unmodifiableEntities_ = null;
    }
    public void postInitializeContents() {
        // The allTypes and allAttrs roots live in this type's database.
        Database db = Database.of(this);
        initRoots(db);
    }

    /**
     * Initialize the transient root references, creating the roots
     * if they don't exist yet.
     */
    private void initRoots(Database db) {
        try {
            // A missing root raises DatabaseRootNotFoundException, and the root is then created,
            // so each database holds one allTypes and one allAttrs shared by all its types.
            allTypes_ = (OSTreeMapString)db.getRoot("allTypes");
        } catch (DatabaseRootNotFoundException nf) {
            allTypes_ = new OSTreeMapString(Database.of(this));
            db.createRoot("allTypes", allTypes_);
        }
        try {
            allAttrs_ = (OSVector)db.getRoot("allAttrs");
        } catch (DatabaseRootNotFoundException nf) {
            // initial capacity of 1000
            allAttrs_ = new OSVector(1000);
            db.createRoot("allAttrs", allAttrs_);
        }
    }

    /**
     * Internal routine used to add an attribute and then add it to sub types.
     * @param newAttr The new Attribute definition to add.
     */
    private void addAttrInternal(Attribute newAttr) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // attrs_ is a set, so an attr that reaches a subtype through two parents is stored once.
        attrs_.add(newAttr);

        // Recurse....
        Type subType = null;
        Iterator subTypeIter = subTypes_.iterator();
        while (subTypeIter.hasNext()) {
            subType = (Type)subTypeIter.next();
            subType.addAttrInternal(newAttr);
        }
    }

    /**
     * Internal routine used to add a newly created Entity to the extent
     * indexes of this type and its ancestors.
     * @param newEntity The Entity to add to our extent.
     */
    private void addToAncestorExtentIndexes(Entity newEntity) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Each ancestor's extent index also receives the entity, so a super index on an ancestor
        // covers entities of all its subtypes.
        extent_.addToIndex(newEntity);

        // Recurse...
        Type superType = null;
        Iterator superTypeIter = superTypes_.iterator();
        while (superTypeIter.hasNext()) {
            superType = (Type)superTypeIter.next();
            superType.addToAncestorExtentIndexes(newEntity);
        }
    }

    /**
     * Internal routine that takes an Entity out of the extent indexes of
     * this type and its ancestors, undoing addToAncestorExtentIndexes.
     * @param entity The Entity that leaves our extent.
     */
    void removeFromAncestorExtentIndexes(Entity entity) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        extent_.removeFromIndex(entity);
        for (Iterator iter = superTypes_.iterator(); iter.hasNext();)
            ((Type) iter.next()).removeFromAncestorExtentIndexes(entity);
    }

    /**
     * Internal routine to initialize entities_.
     * @return The OSTreeSet for entities_.
     */
    private OSTreeSet initEntities() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // entities_ is created lazily in this type's cluster. Like other setters here, the object
        // may be marked dirty before the field changes.
        if (entities_ == null) {
            if ((ODIObjectState & 2) != 0)
              ObjectStore.dirty(this);
            entities_ = new OSTreeSet(Cluster.of(this));
        }
        return entities_;
    }

    /**
     * Internal routine to get our entity constructor.
     * @param className The name of the entity class.
     * @return The constructor of the entity class that takes a Type.
     * @throws IllegalArgumentException if the class or the constructor
     * can't be found.
     */
    private Constructor getEntityConstructor(String className) {
        try {
            Class cls = Class.forName(className);
            Class[] params = null;
            // getConstructor matches parameter types exactly, so the entity class needs a public
            // constructor declared with a Type parameter, not a subclass of Type.
            ObjectStore.dirty(params = new Class[] {Type.class});
            if (params != null)
                ObjectStore.fetch(params);
            return cls.getConstructor(params);

        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className +
                    " class not found");
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(className +
                    " does not have a constructor that takes a Type");
        }
    }

    /**
     * Internal routine to construct an Entity with a user entity class.
     * @return A newly created instance of the user defined entity class.
     */
    private Entity constructWithUserEntityClass() {
        try {
            Constructor cons = getEntityConstructor(entityClassName());
            Object[] args = null;
            ObjectStore.dirty(args = new Object[] {this});
            if (args != null)
                ObjectStore.fetch(args);
            return (Entity) cons.newInstance(args);

        } catch (InstantiationException e) {
            throw new RuntimeException(entityClassName() +
                    " is an abstract class.");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Can't access the constructor for " +
                    entityClassName());
        } catch (InvocationTargetException e) {
            // The message carries the exception thrown inside the entity constructor.
            throw new RuntimeException(entityClassName() +
                    " constructor threw: " + e.getTargetException());
        }
    }

    /**
     * Internal routine that checks whether this type or one of its
     * ancestors has a super index.
     *
     * @return True if this type or one of its ancestors has a super
     *         index, false otherwise.
     */
    private boolean ancestorHasSuperIndex() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // If we or any of our parents has a super index, return true.
        IndexDescriptorSet ids = extent_.getIndexes();
        if (ids != null && ids.size() > 0)
            return true;

        Type superType = null;
        Iterator superTypeIter = superTypes_.iterator();
        while (superTypeIter.hasNext()) {
            superType = (Type)superTypeIter.next();
            if (superType.ancestorHasSuperIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if one of the descendents of this type is in a different
     * segment. Otherwise return false.
     */
    private boolean isGlobal() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        Type subType = null;
        Iterator subTypeIter = subTypes_.iterator();
        while (subTypeIter.hasNext()) {
            subType = (Type)subTypeIter.next();
            // Comparing each level only with its own parent is enough. If no link crosses a
            // segment, every descendant shares this type's segment.
            if (!(Segment.of(subType) == Segment.of(this)) || subType.isGlobal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static find the Type given its name.
     * @param typeName Name of the Type to find.
     * @param db Database this Type is persistent in.
     * @return Type with given name or null if none found.
     */
    public static Type findType(String typeName, Database db) {
        Map allTypes = null;
        // Throws DatabaseRootNotFoundException if no Type was ever created in db. Returns null
        // only when the root exists but has no such name.
        allTypes = (Map)db.getRoot("allTypes");
        return (Type)allTypes.get(typeName);
    }

    /**
     * Create a Type with no parents.
     * @param placement Database/Cluster/Segment, so it can be persisted
     * automatically if not nested in another persistent object.
     * @param name Name of the Type.
     */
    public Type(Placement placement, String name){
        unmodifiableSubTypes_  = null;
        unmodifiableSuperTypes_ = null;
        unmodifiableAttrs_ = null;
        unmodifiableEntities_  = null;

        allTypes_ = null;
        allAttrs_ = null;
        disabledEntityIndexes_ = null;

        this.name_ = name;
        subTypes_ = new OSSmallSet();
        superTypes_ = new OSSmallSet();
        attrs_ = new OSSmallSet();
        // Placement must happen before initRoots, whose fallback creates the allTypes root with
        // Database.of(this).
        ObjectStore.migrate(this, placement, ObjectStore.whichProduct() == 3);
        entities_ = null;

        extent_ = new Extent(this);
        initRoots(placement.getDatabase());
        // Map put replaces any type already registered under this name, so names are not checked
        // for uniqueness here.
        allTypes_.put(name, this);
    }

    /**
     * Create and add Type to list of Types, add the super type.
     * @param extendsFrom parent of the new Type being created.
     * @param clusterPlacement Database/Cluster/Segment for the type, so it can
     * be persisted automatically if not nested in another persistent object.
     * @param typeName Name of the Type being created.
     *
     */
    public Type(Type extendsFrom, Placement clusterPlacement,
            String typeName){
        // The type is placed and registered under its name before addSuperType runs. If
        // addSuperType throws, the type stays registered without the parent.
        this(clusterPlacement, typeName);
        // Add super type after we called default constructor.
        addSuperType(extendsFrom);
    }

    /**
     * Create and add Type to list of Types, add the super type.
     * @param extendsFrom parent of the new Type being created.
     * @param typeName Name of the Type being created.
     *
     */
    public Type(Type extendsFrom, String typeName) {
        // The new type is placed in the database of its parent.
        this(extendsFrom,
            Database.of(extendsFrom),
            typeName);
    }

    /**
     * Create an entity of this type.
     */
    public Entity create() {
        // A registered user class always wins. Otherwise the slot class follows the attribute
        // count, inherited ones included: 0 to 4 gives Entity4Slots, 5 or 6 gives Entity6Slots, 7
        // or 8 gives Entity8Slots, more gives Entity. For example, 5 attrs gives Entity6Slots.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (entityClassName() != null) {
            return constructWithUserEntityClass();
        }
        else if (attrs_.size() <= 4) {
            return new Entity4Slots(this);
        }
        else if (attrs_.size() <= 6) {
            return new Entity6Slots(this);
        }
        else if (attrs_.size() <= 8) {
            return new Entity8Slots(this);
        }
        else {
            return new Entity(this);
        }
    }

    /**
     *
     * @return The name of the Type.
     */
    public String name() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return name_;
    }
    public void setName(String n) {
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        // The old key is removed before renaming; put then replaces any other type already under
        // the new name.
        allTypes_.remove(name_);
        name_ = n;
        allTypes_.put(name_, this);
    }

    /**
     *
     * @return The immediate subtypes of this Type.
     */
    public Set subTypes() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (unmodifiableSubTypes_ == null) {
            // The view wraps the live set, so later changes to the subtypes show through.
            unmodifiableSubTypes_ = Collections.unmodifiableSet(subTypes_);
        }
        return unmodifiableSubTypes_;
    }

    /**
     *
     * @return The immediate supertypes of this Type.
     */
    public Set superTypes() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (unmodifiableSuperTypes_ == null) {
            unmodifiableSuperTypes_ = Collections.unmodifiableSet(superTypes_);
        }
        return unmodifiableSuperTypes_;
    }

    /**
     * This method returns true if this type is the same as ptype or is a
     * subtype of ptype. Otherwise this method returns false;
     */
    public boolean conformsTo(Type ptype) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // catch the obvious
        if (this == ptype) return true;

        Type superType = null;
        Iterator superTypeIter = superTypes_.iterator();
        while (superTypeIter.hasNext()) {
            superType = (Type)superTypeIter.next();
            if (superType.conformsTo(ptype)) {
                return true;
            }
        }
        return false;
    }


    /**
     * This method returns a Set of the Attributes that either
     * originate on this class or descend from another class.  Attributes
     * are added to this Set with addAttr().
     *
     * @return The attributes that this Type has.
     *
     */
    public Set attrs() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (unmodifiableAttrs_  == null) {
            unmodifiableAttrs_  = Collections.unmodifiableSet(attrs_);
        }
        return unmodifiableAttrs_;
    }

    /**
     * This routine returns the user defined entity class name for the
     * Type. If this routine return null, then no user defined entity
     * class is registered for this type.
     *
     * @return A String which is the name of the user define entity class.
     */
    public String entityClassName() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return entityClassName_;
    }

    /**
     * This routine looks up the user defined entity class in the current
     * JVM's classpath and returns its class object. If no user defined
     * entity class is registered for this type, then Entity.class is
     * returned.
     *
     * @return A Class literal for this type.
     */
    public Class entityClass() {
        // With no user class registered, Entity.class is returned.
        Class result = Entity.class;
        try {
            if (entityClassName() != null) {
                result = Class.forName(entityClassName());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(entityClassName() +
                    " class not found");
        }
        return result;
    }


    /**
     * Sets the name of the user defined entity class for this Type.
     * A null name means that no user defined entity class is used.
     */
    public void setEntityClassName(String n) {
        // Check that the class has a constructor that takes a Type
        if (n != null) {
            // Called only to validate, before the name is stored: a missing class or a missing
            // Type constructor raises IllegalArgumentException and leaves the old name.
            getEntityConstructor(n);
        }
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        entityClassName_ = n;
    }

    /**
     * This method adds an entity to this Type's extent.
     *
     * @param entity The entity to be added.
     *
     * @throws InvalidEntityException A required attribute of the entity
     * has not been set.
     */
    public void addToExtent(Entity entity) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Only entities whose type is exactly this one are accepted. A subtype's entities belong
        // to the subtype's own extent.
        if (entity.type() != this) {
            throw new IllegalArgumentException("Trying to add to extent: " +
                                               name() +
                                               " for entity of type: " +
                                               entity.type().name());
        }

        // make sure the required attrs are set.
        for (Iterator iter = attrs_.iterator(); iter.hasNext();) {
            Attribute attr;
            attr = (Attribute)iter.next();
            if (attr.isRequired() && attr.isUnset(entity)) {
                throw new InvalidEntityException("Required attr: " +
                                           attr.name() + " has not been set.");
            }
        }
        // The entity goes into this type's set first, then into the extent indexes of this type
        // and every ancestor. Only a transient entity is moved into this type's cluster; a
        // persistent one stays where it is.
        initEntities().add(entity);
        addToAncestorExtentIndexes(entity);
        if (!ObjectStore.isPersistent(entity)) {
            // these are placed in the cluster of this Type.
            ObjectStore.migrate(entity, Cluster.of(this), false);
        }
    }

    /**
     * This routine looks for an attribute with the given name in the set
     * of attributes that this Type has.
     * @param attrName The name of the Attribute.
     * @return The Attribute with the given name or null if it was not
     *         found.
     */
    public Attribute findAttr(String attrName) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        for (Iterator iter = attrs_.iterator(); iter.hasNext();) {
            Attribute attr;
            attr = (Attribute)iter.next();
            if (attr.name().equalsIgnoreCase(attrName))
                return attr;
        }
        return null;
    }

    /**
     * This call adds pType as a super type of this Type. This Type
     * then inherits the attributes of pType.
     *
     * @param pType The type being added as a super type for this Type.
     *
     * @throws IllegalArgumentException If this new parent Type introduces an
     * attribute that is already defined on this type, or if a super index
     * would span segments.
     */
    public void addSuperType(Type pType) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // See if we already have a different attribute with the same name
        Set iterSet = pType.attrs();
        Iterator iter = iterSet.iterator();
        while (iter.hasNext()) {
           Attribute a = (Attribute) iter.next();
           Attribute localAttr = findAttr(a.name());
           if (localAttr != null && localAttr != a) {
               throw new IllegalArgumentException("The new parent defines attribute <" + a.name()+ "> which is already defined on this type");
           }
        }
        // A super index would span segments if pType's side has one and this type or any
        // descendant lies in another segment. The whole add is refused before any link is made.
        if (pType.ancestorHasSuperIndex() &&
            (isGlobal() || !(Segment.of(pType) == Segment.of(this)))) {
           throw new IllegalArgumentException("The supertype or one of its ancestors has a super index. Because this type, or one of its descendents, is in a different segment, the super index must be dropped before adding the supertype.");
        }

        superTypes_.add(pType);
        if (pType.ODIObjectState < 0) ObjectStore.fetch(pType);
        pType.subTypes_.add(this);         // add this to subtype.

        // Inherit the attributes of the new super type.
        for (iter = pType.attrs().iterator(); iter.hasNext();){
            Attribute a;
            a = (Attribute)iter.next();
            addAttrInternal(a);
        }
    }

    /**
     * This call removes a super type from this Type.
     *
     * @param superType The super type to remove.
     */
    public void removeSuperType(Type superType) {
        Attribute a;
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (!superTypes_.contains(superType)) return;

        // Both links are removed before any attribute is touched, because removeAttrInternal keeps
        // an attribute while conformsTo(superType) is still true; with the links in place nothing
        // would be removed.
        superTypes_.remove(superType);
        if (superType.ODIObjectState < 0) ObjectStore.fetch(superType);
        superType.subTypes_.remove(this);

        // Collect any copied attrs from superType and remove.
        // Keep those still inherited through another super type.
        for (Iterator iter = superType.attrs().iterator();iter.hasNext();) {
            a = (Attribute)iter.next();
            if (superType != a.definedOnType()) {
                Iterator attrIter = superTypes_.iterator();
                while (attrIter.hasNext()) {
                    Type collectedType = null;
                    collectedType = (Type)attrIter.next();
                    if (collectedType.attrs().contains(a)) {
                        // Another type we are keeping as super owns it.
                        a = null;
                    }
                }
            }
            if (a != null) {
                removeAttrInternal(a, superType);
            }
        }
    }

    /**
     * Get the Entities that belong to exactly this Type.
     *
     * @return An unmodifiable Set of our entities, or null if there
     *         are none yet.
     */
    public Set entities() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (entities_ == null) {
            // Returns null rather than an empty set until an entity is added or an index forces
            // the set to exist.
            return null;
        }
        if (unmodifiableEntities_ == null) {
            unmodifiableEntities_  = Collections.unmodifiableSet(entities_);
        }
        return unmodifiableEntities_;
    }

    /**
     * Returns the Extent for this type.
     *
     * @return The Extent for this type.
     */
    public Set extent() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return extent_;
    }

    /**
     * Creates an index in this entity that indexes the given attribute.
     *
     * @param attr The attribute to index on.
     *
     */
    public void addIndex(Attribute attr) {
        // Example: an attr named "name" becomes the path "$name".
        addIndex("$" + attr.name());
    }

    /**
     * Creates an index in this entity that indexes the method described
     * by the given methodPath string.
     *
     * Examples would be:
     *     $name -- index defined on attr "name"
     *     $address.$city -- index defined on all entities, indexing
     *                      the "city" attr on an "address" Entity.
     *
     * @param methodPath The description of the entity that will be indexed.
     *
     */
    public void addIndex(String methodPath) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        String methodPathLookup = expandAttrRefs(methodPath, true);
        Attribute indexedAttr = getHeadAttr(methodPath);
        // The entity set must exist before an index can be added to it.
        initEntities();

        // When a super index on the extent already covers this path, no entity index is built. The
        // path is only recorded as disabled, so hasIndex still reports it and dropSuperIndex can
        // build it later.
        if (extent_.hasIndex(Entity.class, methodPathLookup, true)) {
            // If we already have a super index, we want to remember
            // it, but not have an actual index associated with it.
            if (disabledEntityIndexes_ == null) {
                if ((ODIObjectState & 2) != 0)
                    ObjectStore.dirty(this);
                disabledEntityIndexes_ = new OSSmallSet();
            }
            disabledEntityIndexes_.add(methodPathLookup);
        } else {
            entities_.addIndex(Entity.class, methodPathLookup, true, true);
        }

        // If first element is an attr, then add it to the indexes
        // on that collection.
        if (indexedAttr != null) {
            // A null collection marks the per-type entity index. addSuperIndex passes extent_
            // instead.
            indexedAttr.addIndexedCollection(null, methodPathLookup);
        }

        // Recurse
        Type t = null;
        Iterator subTypeIter = subTypes_.iterator();
        while (subTypeIter.hasNext()) {
            t = (Type)subTypeIter.next();
            // The unexpanded path is passed down and expanded again against each subtype.
            // Inherited attrs make the lookup succeed there.
            t.addIndex(methodPath);
        }
    }

    /**
     * Drops an index that indexes on the given attribute.
     *
     * @param attr The attribute that was indexed by the index.
     *
     */
    public void dropIndex(Attribute attr) {
        dropIndex("$" + attr.name());
    }

    /**
     * Drops an index that indexes the method described
     * by the given methodPath string.
     *
     * @param methodPath The method path describing the index to be dropped.
     */
    public void dropIndex(String methodPath) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        String methodPathLookup = expandAttrRefs(methodPath, false);
        Attribute indexedAttr = getHeadAttr(methodPath);
        initEntities();
        // The entity index and any disabled entry for the path are both cleared, so neither
        // hasIndex branch reports it afterwards.
        entities_.dropIndex(Entity.class, methodPathLookup);

        if (indexedAttr != null) {
            indexedAttr.dropIndexedCollection(null, methodPathLookup);
        }

        if (disabledEntityIndexes_ != null) {
            disabledEntityIndexes_.remove(methodPathLookup);
        }

        // Recurse
        Type t = null;
        Iterator subTypeIter = subTypes_.iterator();
        while (subTypeIter.hasNext()) {
            t = (Type)subTypeIter.next();
            t.dropIndex(methodPath);
        }
    }

    /**
     * Returns true if there is an index that indexes the method described
     * by the given methodPath string, including an index that is disabled
     * because a super index covers it.
     *
     * @param methodPath The method path describing index associated with this Type.
     *
     */
    public boolean hasIndex(String methodPath) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        String methodPathLookup = expandAttrRefs(methodPath, false);
        if (entities_ != null && entities_.hasIndex(Entity.class, methodPathLookup, true))
            return true;
        if (disabledEntityIndexes_ != null && disabledEntityIndexes_.contains(methodPathLookup))
            return true;
        return false;
    }

    /**
     * This method adds a super index that indexes the given attribute.
     *
     * @param attr The Attribute that will be indexed.
     *
     */
    public void addSuperIndex(Attribute attr) {
        addSuperIndex("$" + attr.name());
    }

    /**
     * This method adds a super index that indexes the method described
     * by the given methodPath string. The normal rules for indexes
     * described by methodPaths apply here.
     *
     * @param methodPath The method path describing the index to be created.
     *
     * @throws IllegalStateException If this type has subtypes in
     * different segments.
     */
    public void addSuperIndex(String methodPath) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Checked before anything changes, so a rejected call leaves the indexes as they were.
        if (isGlobal()) {
           throw new IllegalStateException("You can\'t add a super index to a type with subtypes in different segments or databases");
        }
        String methodPathLookup = expandAttrRefs(methodPath, true);
        Attribute indexedAttr = getHeadAttr(methodPath);

        // If first element is an attr, register the extent as indexed on it.
        if (indexedAttr != null) {
            indexedAttr.addIndexedCollection(extent_, methodPathLookup);
        }

        // The extent index is built before the entity index on the same path is dropped. The
        // entity index is recorded as disabled only when dropIndex reports that one existed.
        extent_.addIndex(Entity.class, methodPathLookup, true, true);

        // Drop the matching entity index and remember it as disabled.
        if (entities_ != null) {
            if (entities_.dropIndex(Entity.class, methodPathLookup)) {
                if (disabledEntityIndexes_ == null) {
                    if ((ODIObjectState & 2) != 0)
                        ObjectStore.dirty(this);
                    disabledEntityIndexes_ = new OSSmallSet();
                }
                disabledEntityIndexes_.add(methodPathLookup);
            }
        }
    }

    /**
     * Drops an index that indexes on the given attribute.
     *
     * @param attr The attribute that was indexed by the index.
     *
     */
    public void dropSuperIndex(Attribute attr) {
        dropSuperIndex("$" + attr.name());
    }

    /**
     * Drops an index that indexes the method described
     * by the given methodPath string.
     *
     * @param methodPath The method path describing the index to be dropped.
     *
     */
    public void dropSuperIndex(String methodPath) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        String methodPathLookup = expandAttrRefs(methodPath, false);
        Attribute indexedAttr = getHeadAttr(methodPath);

        if (indexedAttr != null) {
            indexedAttr.dropIndexedCollection(extent_, methodPathLookup);
        }

        extent_.dropIndex(Entity.class, methodPathLookup);

        // Re-add an entity index that was disabled by this super index.
        if (entities_ != null) {
            if (disabledEntityIndexes_ != null) {
                // An entity index is rebuilt only for a path that a super index disabled. Paths
                // never indexed on entities stay unindexed.
                if (disabledEntityIndexes_.remove(methodPathLookup)) {
                    entities_.addIndex(Entity.class, methodPathLookup, true, true);
                }
            }
        }
    }

    /**
     * This tells you if there is a super index on this type that was
     * built over the expression described by methodPath.
     *
     * @param methodPath The method path describing the index.
     *
     * @return True if there is a super index for the given methodPath
     *         or false if there is not.
     */
    public boolean hasSuperIndex(String methodPath) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        String methodPathLookup = expandAttrRefs(methodPath, false);
        return extent_.hasIndex(Entity.class, methodPathLookup, true);
    }

    OSTreeSet entitiesWriteable() {
       if (ODIObjectState < 0) ObjectStore.fetch(this);
        return entities_;
    }

    /**
     * After this type's attrs are updated, the attr is removed from subtypes and then unset on
     * entities of exactly this type.
     */
    synchronized void removeAttrInternal(Attribute attr, Type removedSuperType) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (!attrs_.contains(attr)) return;
        // Still inheriting from the removed super type; keep the attr.
        if (removedSuperType != null && conformsTo(removedSuperType)) {
            return;
        }
        attrs_.remove(attr);

        // Now we want to remove from our sub types.
        for (Iterator iter = subTypes_.iterator(); iter.hasNext();) {
            Type subType = null;
            subType = (Type)iter.next();
            subType.removeAttrInternal(attr, removedSuperType);
        }
        // Unset the attribute on all of our entities.
        if (entities_ != null)
            for (Iterator iter = entities_.iterator(); iter.hasNext();) {
                Entity e;
                e = (Entity)iter.next();
                e.unset(attr);
        }
    }

    /**
     * Internal routine to get the head attribute of a methodPath.
     * The indexes defined on this head attribute need to be updated to
     * reflect an index being added or removed.
     * @param methodPath
     * @return The Attribute description in methodPath or null if none.
     */
    public Attribute getHeadAttr(String methodPath) {
        Attribute indexedAttr = null;
        // An empty path throws StringIndexOutOfBoundsException. A path not starting with '$' has
        // no head attr. For "$address.$city" the head is "address".
        if (methodPath.charAt(0) != '$') {
            return null;
        }
        int pos = methodPath.indexOf('.');
        if (pos < 0) {
            pos = methodPath.length();
        }
        indexedAttr = findAttr(methodPath.substring(1, pos));
        return indexedAttr;
    }

    boolean isInExtent(Entity entity) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // A transient entity is never counted as in the extent.
        return ObjectStore.isPersistent(entity) &&
               entities_ != null &&
               entities_.contains(entity);
    }

    Type findSubTypeWithAttrNamed(String name) {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this);
        // Search is depth-first over this type and its descendants, and the first match is
        // returned. addAttr uses this to reject a name already on this type or any subtype,
        // ignoring case, since a new attr is pushed down to them.
        if (findAttr(name) != null)
            return this;

        for (Iterator iter = subTypes_.iterator(); iter.hasNext();) {
            Type subType = (Type)iter.next();
            Type result = subType.findSubTypeWithAttrNamed(name);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Internal routine to add an Attribute to this Type.
     *
     * @param attr The attribute to add to this.
     */
    void addAttr(Attribute attr) {
        Type definingType = findSubTypeWithAttrNamed(attr.name());
        if (definingType != null) {
            throw new IllegalArgumentException("An attribute named " + attr.name() + " is already defined on Type " + definingType.name());
        }
        addAttrInternal(attr);
    }

    /**
     * Get an attribute (from this Type) by its attribute ID.
     * @param id id
     * @return Attribute with given ID.
     */
    public Attribute attrById(int id) {
        // allAttrs_ is set by postInitializeContents, so a hollow type must be fetched first.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Looks up the database-wide allAttrs root, so the ID can refer to an attribute that is
        // not on this type.
        return (Attribute)allAttrs_.get(id);
    }

    /**
     * This method takes a methodPath description and replaces each $attr
     * reference with the method string of that attribute. A reference that
     * follows an entity attribute and a single '.' is resolved against the
     * related type of that attribute. Other text is copied unchanged.
     *
     * If indexIndexedAttr is true, every attribute that is not the first
     * one in the path must be immutable.
     *
     * @param lightWeightExpr The method path to expand.
     * @param indexIndexedAttr True if the path is used to build an index.
     * @return The expanded method path.
     * @throws InvalidAttrException If an attribute can't be found or
     *         is not immutable where required.
     */
    public String expandAttrRefs (String lightWeightExpr, boolean indexIndexedAttr) {
        // A string with no '$' is returned unchanged, and an empty string gives an empty result.
        // Every attribute name must resolve, or InvalidAttrException is thrown.
        StringBuffer buf = new StringBuffer();
        int cur = 0;                // we are on the first character
        int nxt = lightWeightExpr.indexOf('$');
        Attribute nxtAttrDef = null;
        Type curType = null;
        String attrName = null;
        while (nxt > -1) {
            buf.append(lightWeightExpr.substring(cur, nxt));
            int end = Attribute.scanAttributeName(lightWeightExpr, nxt+1);
            attrName = lightWeightExpr.substring(nxt+1, end);
            if (curType != null) {
                nxtAttrDef = curType.findAttr(attrName);
                if (nxtAttrDef == null) {
                    throw new InvalidAttrException(curType.name() + " has no attr named " + attrName);
                }
            } else {
                nxtAttrDef = findAttr(attrName);
                if (nxtAttrDef == null) {
                    throw new InvalidAttrException(name() + " has no attr named " + attrName);
                }
            }
            buf.append(nxtAttrDef.getMethodString());

            if (indexIndexedAttr) {

                // cur is 0 only while the first attribute is handled. Every later attribute in an
                // index path must be immutable, whatever text comes before the first one.
                if (cur !=0 && !nxtAttrDef.isImmutable()) {
                    throw new InvalidAttrException("Attr: " + nxtAttrDef.name() +
                            ", must be immutable, since it is " +
                            "not the first attribute in the index path: " +
                            lightWeightExpr);
                }
            }

            cur = end;
            nxt = lightWeightExpr.indexOf('$', cur);

            // Resolve the next attr against the related type when the
            // two are joined by a single "."
            if (nxt == cur+1 && lightWeightExpr.charAt(cur) == '.'
                    && nxtAttrDef instanceof EntityAttribute) {
                curType = ((EntityAttribute)nxtAttrDef).relatedType();
            } else {
                curType = null;
            }

        }

        // tack on whatever is left
        buf.append(lightWeightExpr.substring(cur));
        return buf.toString();
    }

    // Loads a class, turning ClassNotFoundException into
    // NoClassDefFoundError.
    static Class classForName(String className) {
        try {
           return Class.forName(className);
        } catch (ClassNotFoundException cn) {
            throw new NoClassDefFoundError(cn.getMessage());
        }
    }

    // Persistence serialization methods
    public void initializeContents(GenericObject gObj) {
        // Positions match flushContents; the superclass fields are read last.
        ClassInfo ci = myOdiClassInfoInstance;
        extent_ = (Extent)gObj.getClassField(EXTENT_POS, ci);
        entityClassName_ =
            gObj.getStringField(ENTITY_CLASS_NAME_POS, ci);
        subTypes_ = (OSSmallSet)gObj.getClassField(SUB_TYPES_POS, ci);
        superTypes_ = (OSSmallSet)gObj.getClassField(SUPER_TYPES_POS, ci);
        attrs_ = (OSSmallSet)gObj.getClassField(ATTRS_POS, ci);
        entities_ = (OSTreeSet)gObj.getClassField(ENTITIES_POS, ci);
        disabledEntityIndexes_ =
            (OSSmallSet)gObj.getClassField(DISABLED_ENTITY_INDEXES_POS, ci);
        super.initializeContents(gObj);
    }
    public void flushContents(GenericObject gObj) {
        ClassInfo ci = myOdiClassInfoInstance;
        gObj.setClassField(EXTENT_POS, extent_, ci);
        gObj.setStringField(ENTITY_CLASS_NAME_POS,
                            entityClassName_, ci);
        gObj.setClassField(SUB_TYPES_POS, subTypes_, ci);
        gObj.setClassField(SUPER_TYPES_POS, superTypes_, ci);
        gObj.setClassField(ATTRS_POS, attrs_, ci);
        gObj.setClassField(ENTITIES_POS, entities_, ci);
        gObj.setClassField(DISABLED_ENTITY_INDEXES_POS,
                                        disabledEntityIndexes_, ci);
        super.flushContents(gObj);
    }
    /**
     * Only persistent fields are cleared here; transient ones are reset in preClearContents.
     */
    public void clearContents() {
        extent_ = null;
        entityClassName_ = null;
        subTypes_ = null;
        superTypes_ = null;
        attrs_ = null;
        entities_ = null;
        disabledEntityIndexes_ = null;
        super.clearContents();
    }

    /**
     * Constructor used by the persistence runtime to create an instance.
     * @param cinfo the class info used to instantiate this object
     */
    public Type (ClassInfo cinfo) {
        // Leaves all fields unset until the runtime calls initializeContents.
        super(cinfo);
    }

    static {
        // Resolved once when the class is loaded.
        myOdiClassInfoInstance = getClassInfoInstance();
    }

    /**
     * Returns the ClassInfo instance for this class.
     * @return The ClassInfo for this class, or null if the class
     *         can't be loaded.
     */
    private static final ClassInfo getClassInfoInstance () {
        try {
            return ClassInfo.get(Class.forName("com.zenvenix.jdd.Type"));
        } catch (ClassNotFoundException ex) {}
        return null;
    }
};
