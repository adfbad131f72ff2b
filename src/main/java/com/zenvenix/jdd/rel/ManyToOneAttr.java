package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;

/** a relationship where the related objects may have only one
 * relationship of this type. Thus, the ManyToOne relationship
 * is to one. You create this by making a OneToMany. The
 * functions that take both are in OneToMany's inverse.
 * This object keeps a reference to its OneToMany.
 */

public class ManyToOneAttr extends EntityAttribute {
    private OneToMany oneToMany_;
    protected final OneToMany oneToMany() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return oneToMany_;
    }
    ManyToOneAttr(Type definedOn, String nm, OneToMany oneToMany) {
	super(definedOn, nm, oneToMany.ownerType());
	oneToMany_ = oneToMany;
    }

    /**
     * Routes through the OneToMany so both sides stay in step. remove(member) must come first,
     * because checkAdd throws when member already belongs to another owner.
     */
    public void put(Entity member, Entity owner) {
	oneToMany().remove(member); // if it was there, kill it
	oneToMany().add(owner, member);
    }
    public void unset(Entity member) {
	oneToMany().remove(member);
    }

    /**
     * Writes only this attribute, with no change to the OneToMany side. Package-private so only
     * the relationship code keeps the two sides consistent.
     */
    void secretPut(Entity member, Entity owner) {
	super.put(member, owner);
    }
    void secretUnset(Entity member) {
	super.unset(member);
    }

static ClassInfo myOdiClassInfoInstance =
		                getClassInfoInstance();


public void initializeContents(GenericObject odiSource) {
	// Index 1 must match flushContents.
	oneToMany_ = (OneToMany) odiSource.getClassField(1, myOdiClassInfoInstance);
	super.initializeContents(odiSource);
}

public void flushContents(GenericObject odiTarget) {
	ClassInfo info = ManyToOneAttr.myOdiClassInfoInstance;
	odiTarget.setClassField(1, oneToMany_, info);
	super.flushContents(odiTarget);
}

public void clearContents() {
	oneToMany_ = null;
	super.clearContents();
}

public ManyToOneAttr(ClassInfo info) {
  super(info);
}

private static final ClassInfo getClassInfoInstance() {
    try {
	return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.ManyToOneAttr"));
    } catch ( ClassNotFoundException e ) {
	return null;
    }
}

}
