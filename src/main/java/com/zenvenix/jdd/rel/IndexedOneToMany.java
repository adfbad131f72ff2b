package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.jdd.Attribute;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;
import com.zenvenix.util.OSTreeSet;

import java.util.Iterator;
import java.util.Set;

/**
 * Instances of this class represent indexed one-to-many relationships, which are just like normal
 * ones except that the set of children on the 'to' side of the relationship is indexed.
 */
public class IndexedOneToMany extends OneToMany  {

    /**
     * This holds each owner's MemberSet. It is created as a transient attribute in the
     * constructor.
     */
    private Attribute setAttr_;

    /**
     * Primary index path used for newly created member sets.
     */
    private String primaryIndexPath_;

    /**
     * Get the set of members, initialize it if null.
     */
    private Set initSet(Entity e) {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      Set members = (Set) setAttr().getObject(e);
      // The member set is created on first use and stored through the set attribute, so later
      // calls return the same set.
      if (members == null) {
        // Without a primary index path, the set is created with no primary index.
        if (primaryIndexPath_ == null) {
          members = new MemberSet(this, e);
        }
        else {
          members = new MemberSet(this, e, primaryIndexPath_);
        }
        setAttr().putObject(e, members);
      }
      return members;
    }

    /**
     * Transform a path expression to its canonical equivalent, and then tell the head
     * attribute of the path about the indexed relationship.
     */
    private String newIndex(String path) {

      // Transform the path argument to its expanded form.
      String expanded = memberType().expandAttrRefs(path, true);

      // If there is a head attribute...
      Attribute headAttr = memberType().getHeadAttr(path);
      // With no head attribute, only the expanded path is returned and nothing is registered.
      if (headAttr != null) {
        headAttr.addIndexedRel(this, expanded);
      }
      return expanded;
    }

    protected final Attribute setAttr() {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      return setAttr_;
    }

    /**
     * Create a new indexed one-to-many relationship.
     * @param owner      	JDD type which defines this relationship
     * @param name		Name of the relationship
     * @param memberType		JDD type of the members of the relationship
     * @param ownerName		Name of the owner side of the relationship
     * @param primaryIndexPath	Optional path expression which is to be used by the MemberSet as
     * its primary look-up index.
     */
    public IndexedOneToMany (Type		owner,
                             String		name,
                             Type		memberType,
                             String		ownerName,
                             String		primaryIndexPath) {
        super(owner, name, memberType, ownerName);

        // Remember the canonical form of this index for the member sets created later.
        primaryIndexPath_ = primaryIndexPath;
        // The path is stored in expanded form, so every MemberSet created later receives the
        // canonical path.
        if (primaryIndexPath_ != null) {
          primaryIndexPath_ = newIndex(primaryIndexPath_);
        }

        // A transient set attribute is created to hold the member sets.
        Attribute setAttr = new Attribute(owner,
                                          "<set for " + name + ">",
                                          ToManySet.class,
                                          true);
        if ((ODIObjectState & 2) != 0) {
          ObjectStore.dirty(this);
        }
        setAttr_ = setAttr;
    }

    /**
     * Create a new indexed one-to-many relationship.
     * @param owner      	JDD type which defines this relationship
     * @param name		Name of the relationship
     * @param memberType		JDD type of the members of the relationship
     * @param ownerName		Name of the owner side of the relationship
     */
    public IndexedOneToMany (Type		owner,
                             String		name,
                             Type		memberType,
                             String		ownerName) {
      // Omitting the path means member sets get no primary index.
      this(owner, name, memberType, ownerName, null);
    }

    /**
     * Get the set of members of the 'to' side of a one-to-many relationship .
     */
    public ToManySet get (Entity owner) {
        // Unlike add, this does not create the set, so it returns null until a member has been
        // added.
        return (ToManySet) setAttr().getObject(owner);
    }

  /**
   * Make the attribute and its set attribute CLUSTERED.
   */
  public void makeClustered() {
    super.makeClustered();
    // The set attribute follows the relationship's storage mode, so the two stay consistent.
    setAttr().makeClustered();
  }

  /**
   * Make the attribute and its set attribute transient.
   */
  public void makeTransient() {
    super.makeTransient();
    // The set attribute is made transient along with the relationship.
    setAttr().makeTransient();
  }

    /**
     * Add a member to the 'to' side of an one-to-many relationship.
     */
    synchronized public boolean add(Entity owner, Entity member) {

        // Add creates the set if needed. MemberSet.add does the owner bookkeeping and returns
        // false when checkAdd refuses.
        Set set = initSet(owner);
        boolean ok = set.add(member);
        assertDbg(set.contains(member));
        assertDbg(ownerAttr().get(member) == owner);
        return ok;
    }

    /**
     * Remove a member from the 'to' side of a one-to-many relationship.
     */
    synchronized public boolean remove(Entity owner, Entity member) {

        // If this is a mismatched owner...
        if (owner == null || owner != ownerAttr().get(member)) {
            // A null owner or a member owned elsewhere returns false without creating or touching
            // any set.
            return false;
        }

        // Keep a reference to the set so we can assert that it doesn't contain the
        // member after the remove() call below.
        Set set = initSet(owner);

        // Remove the member.
        boolean ok = initSet(owner).remove(member);

        // After removal the member is out of the set and its owner attribute is unset.
        assertDbg(!set.contains(member));
        assertDbg(ownerAttr().isUnset(member));

        return ok;
    }

    /**
     * Remove a member from a one-to-many relationship.  Same as {@link #remove(Entity, Entity)}
     * except that the owner is automatically looked up.
     */
    public boolean remove(Entity member) {
        // When the member has no owner, the lookup gives null and remove returns false.
        return remove(ownerAttr().get(member), member);
    }

    public boolean isUnset(Entity e) {
        Set set = (Set) setAttr().getObject(e);
        // A missing set and an empty set both count as unset.
        return set == null || set.isEmpty();
    }

  /*start member generation*/
  static ClassInfo 	myOdiClassInfoInstance=getClassInfoInstance();


  /**
   * AutoGenerated Method
   */
  @Override
  public void initializeContents(GenericObject base) {

    ClassInfo classInfo=myOdiClassInfoInstance;

    // Slots 1 and 2 must match the ones written in flushContents.
    setAttr_ = (Attribute) base.getClassField(1, classInfo);
    primaryIndexPath_ = base.getStringField(2, classInfo);
    super.initializeContents(base);

  }

  /**
   * AutoGenerated Method
   */
  @Override
  public void flushContents(GenericObject base) {

    ClassInfo classInfo=myOdiClassInfoInstance;

    base.setClassField(1, setAttr_, classInfo);
    base.setStringField(2, primaryIndexPath_, classInfo);
    super.flushContents(base);

  }

  /**
   * AutoGenerated Method
   */
  @Override
  public void clearContents() {
    setAttr_ = null;
    primaryIndexPath_ = null;
    super.clearContents();

  }

  /**
   * AutoGenerated Constructor
   */
  public IndexedOneToMany(ClassInfo initialClassInfo) {
    super(initialClassInfo);

  }


  private static final ClassInfo getClassInfoInstance() {
    try {
      return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.IndexedOneToMany"));
    }
    catch (ClassNotFoundException e) {
      return null;
    }
  }
  /*end member generation*/

  /**
   * A subclass of OSTreeSet which is adapted to this relationship.  The distinction here is twofold:
   * <ul>
   * <li> <code>add(), remove()</code> methods do bookkeeping to assure that relationship between the
   * {@link com.zenvenix.jdd.Entity}s is consistent.</li>
   * <li> <code>addIndex(), dropIndex()</code> are intercepted so that the head attribute of the
   * index path is told about the indexed relationship.</li>
   * </ul>
   */
  protected static class MemberSet extends OSTreeSet implements ToManySet {

    private com.zenvenix.jdd.Entity owner_;
    private IndexedOneToMany relationship_;

    /**
     * Create set with an optional primary index path expression.
     */
    MemberSet(IndexedOneToMany rel, com.zenvenix.jdd.Entity owner, String primaryIndexPath) {
      // The set is placed in the owner's cluster, with Entity elements and the given primary index
      // path.
      super(Cluster.of(owner), Entity.class, primaryIndexPath);
      relationship_ = rel;
      owner_ = owner;
    }

    /**
     * Create set without a primary index path expression.
     */
    MemberSet(IndexedOneToMany rel, com.zenvenix.jdd.Entity owner) {
      // The set is placed in the owner's cluster with no primary index.
      super(Cluster.of(owner));
      relationship_ = rel;
      owner_ = owner;
    }

    public Entity owner() {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      return owner_;
    }

    public Relationship relationship() {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      return relationship_;
    }

    public Entity pick() {
      Iterator iter = iterator();
      // Returns an arbitrary first member, or null when the set is empty. The clearing loops in
      // AbstractToMany depend on this.
      return iter.hasNext() ? (Entity) iter.next() : null;
    }

    /**
     * Add member to the set.
     */
    public boolean add (Object o) {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      com.zenvenix.jdd.Entity member = (com.zenvenix.jdd.Entity) o;
      // When checkAdd refuses, neither the set nor the member is changed.
      if (!relationship_.checkAdd(owner(), member)) {
        return false;
      }
      super.add(member);
      // The member's owner back-reference is written after it enters the set. True is returned
      // even if super.add found it already present.
      relationship_.ownerAttr().secretPut(member, owner());
      return true;
    }

    /**
     * Remove member from the set.
     */
    public boolean remove(Object o) {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      com.zenvenix.jdd.Entity member = (com.zenvenix.jdd.Entity) o;
      // A member belonging to another owner is refused and the set stays unchanged.
      if (member.get(relationship_.ownerAttr()) != owner()) {
        return false;
      }
      super.remove(member);
      // The back-reference is cleared, and true is returned whatever super.remove reported.
      relationship_.ownerAttr().secretUnset(member);
      return true;
    }

    /**
     * Add an index to the set.  The head attribute of the path is told about the
     * indexed relationship.
     */
    public void addIndex(Class classToBeIndexed, String path, boolean unique, boolean ascending, Placement placement) {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      // The path is expanded and registered on its head attribute before the index is built, so
      // the index uses the canonical path.
      path = relationship_.newIndex(path);
      super.addIndex(classToBeIndexed, path, unique, ascending, placement);
    }

    /**
     * Drop an index from the set.  The head attribute of the path is told that the
     * indexed relationship is gone.
     */
    public boolean dropIndex(Class classToBeIndexed, String path) {
      if (ODIObjectState < 0) {
        ObjectStore.fetch(this);
      }
      // The head attribute is unregistered before the index is dropped. This happens even when
      // super.dropIndex returns false.
      String expanded = relationship_.memberType().expandAttrRefs(path, false);
      Attribute headAttr = relationship_.memberType().getHeadAttr(path);
      if (headAttr != null) {
        headAttr.dropIndexedRel(relationship_, expanded);
      }
      return super.dropIndex(classToBeIndexed, expanded);
    }

    /*start member generation*/
    static ClassInfo 	myOdiClassInfoInstance=getClassInfoInstance();


    /**
     * AutoGenerated Method
     */
    @Override
    public void initializeContents(GenericObject base) {

      ClassInfo classInfo=myOdiClassInfoInstance;

      // Slots 1 and 2 must match the ones written in flushContents.
      owner_ = (Entity) base.getClassField(1, classInfo);
      relationship_ = (IndexedOneToMany) base.getClassField(2, classInfo);
      super.initializeContents(base);

    }

    /**
     * AutoGenerated Method
     */
    @Override
    public void flushContents(GenericObject base) {

      ClassInfo classInfo=myOdiClassInfoInstance;

      base.setClassField(1, owner_, classInfo);
      base.setClassField(2, relationship_, classInfo);
      super.flushContents(base);

    }

    /**
     * AutoGenerated Method
     */
    @Override
    public void clearContents() {
      owner_ = null;
      relationship_ = null;
      super.clearContents();

    }

    /**
     * AutoGenerated Constructor
     */
    public MemberSet(ClassInfo initialClassInfo) {
      super(initialClassInfo);

    }



    private static final ClassInfo getClassInfoInstance() {
      try {
        return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.IndexedOneToMany$MemberSet"));
      }
      catch (ClassNotFoundException e) {
        return null;
      }
    }
    /*end member generation*/
  }
}
