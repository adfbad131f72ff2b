package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;

/** an abstract one-to-many relationship. Its inverse is a ManyToOneAttr
 * defined on the member type. If you
 * want specific functions on the type other than the ones here, you will
 * want to subclass the two objects and make sure ManyToOneAttr refers
 * to your preferred type. */
public abstract class OneToMany extends AbstractToMany implements Relationship {
    private Type memberType_;
    private ManyToOneAttr ownerAttr_;



    protected final ManyToOneAttr ownerAttr() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return ownerAttr_;
    }
    /**
     * Rules: null member or owner is rejected, and the member must conform to memberType. Returns
     * false when member already belongs to owner. Throws when member belongs to another owner.
     * True means the add should go ahead.
     */
    protected boolean checkAdd(Entity owner, Entity member) {
	if (member == null) throw new IllegalArgumentException
	    ("OneToMany (" + name() +" can't add a null member.");
	if (owner == null) throw new IllegalArgumentException
	    ("OneToMany (" + name() +" can't add to a null owner.");
	if (!member.type().conformsTo(memberType())) {
	    throw new IllegalArgumentException(name() + " member should be a: " + memberType().name());
	}

	// The member's back reference, read through the ManyToOneAttr.
	Entity currentOwner = (Entity) member.get(ownerAttr());
	if (currentOwner == owner) return false;
	if (currentOwner != null) {
	    throw new IllegalArgumentException("Entity is already a member of " +
					       name() + " for another owner. Use remove first.");
	}
	return true;
    }

    /** relationship needs to include the enclosing type */
    public OneToMany(Type definedOn, String relName, Type memberType, String ownerAttrName) {
	super(definedOn, relName);
	memberType_ = memberType;
	ownerAttr_ = new ManyToOneAttr(memberType_, ownerAttrName, this);
    }


    /**
     * Holds the type that we are a member of. Note that this is the
     * same as definedOnType(). This method is here to make the
     * software a little more readable.
     */ 
    public Type ownerType() {
	return definedOnType();
    }
    public Type memberType() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return memberType_;
    }
    /* overriding */
    public Type relatedType() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return memberType_;
    }
    /** this is an EntityAttribute pointing from the member to ourselves.
     * This should not be used to update the relationship but it may be
     * useful in read-only circumstances.
     */
    public EntityAttribute toOneAttr() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return ownerAttr_;
    }
    /** overriding */
    public Relationship inverse() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return ownerAttr_;
    }
    public void makeClustered() {
	super.makeClustered();
	ownerAttr().makeClustered();
    }
    public void makeRequired() {
	super.makeRequired();
	ownerAttr().makeRequired();
    }
    public void makeTransient() {
	super.makeTransient();
	ownerAttr().makeTransient();
    }
    /* These have to be defined by subclasses.
     */
    /** returns the links from the Entity. Note that if the
     * object does not exist you should still get back the object,
     * even if its empty.
     */
    abstract public ToManySet get(Entity definedOn);
    /**
     * @result returns true if this is the first time
     * this link was created.
     */
    abstract public boolean add(Entity definedOn, Entity member);
    /**
     * @result returns true if a link was destroyed.
     */
    abstract public boolean remove(Entity definedOn, Entity member);
    /**
     * Detaches member from whatever owner it has. ManyToOneAttr calls it before re-adding and on
     * unset.
     */
    abstract boolean remove(Entity member);

static ClassInfo myOdiClassInfoInstance =
		                getClassInfoInstance();


/**
 * Indices 1 and 2 must match flushContents.
 */
public void initializeContents(GenericObject odiSource) {
	ClassInfo info = OneToMany.myOdiClassInfoInstance;
	memberType_ = (Type) odiSource.getClassField(1, info);
	ownerAttr_ = (ManyToOneAttr) odiSource.getClassField(2, info);
	super.initializeContents(odiSource);
}

public void flushContents(GenericObject odiTarget) {
	ClassInfo info = OneToMany.myOdiClassInfoInstance;
	odiTarget.setClassField(1, memberType_, info);
	odiTarget.setClassField(2, ownerAttr_, info);
	super.flushContents(odiTarget);
}

public void clearContents() {
	memberType_ = null;
	ownerAttr_ = null;
	super.clearContents();
}

public OneToMany(ClassInfo info) {
  super(info);
}

private static final ClassInfo getClassInfoInstance() {
    try {
	return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.OneToMany"));
    } catch ( ClassNotFoundException e ) {
	return null;
    }
}

}
