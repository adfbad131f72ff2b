package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;

/**
 * Each end stores its partner, and the public constructor builds the inverse end.
 */
public class OneToOne extends EntityAttribute implements Relationship {
    private OneToOne inverse_;
    /**  this is how client creates end of relationship*/
    public OneToOne(Type defOn, String nm, Type invType, String invNm) {
	super(defOn, nm, invType);
	inverse_ = new OneToOne(invType, invNm, this);
    }
    /* internal use only */
    OneToOne(Type defOn, String nm, OneToOne inv) {
	super(defOn, nm, inv.definedOnType());
	inverse_ = inv;
    }
    
    /**
     * Writes this end and then the inverse end, and clears the old partners of both, as unset
     * does. The check confirms r now maps back to e.
     */
    public void put(Entity e, Entity r) {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	Entity old = get(e), oldOfR = inverse_.get(r);
	super.put(e, r);
	if (old != null && old != r) inverse_.secretUnset(old);
	if (oldOfR != null && oldOfR != e) secretUnset(oldOfR);
	inverse_.secretPut(r, e);
	odiAssert(inverse_.get(r) == e);
    }
    public void unset(Entity e) {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	Entity r = get(e);
	// No partner means there is nothing to clear on either end.
	if (r == null) return;
	super.unset(e);
	inverse_.secretUnset(r);
    }
    public Relationship inverse() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return inverse_;
    }
    /** these need to be private because the client shouldn't
     * call these.
     */
    private void secretPut(Entity e, Entity r) {
	super.put(e, r);
    }
    private void secretUnset(Entity e) {
	super.unset(e);
    }

static ClassInfo myOdiClassInfoInstance =
		                getClassInfoInstance();


public void initializeContents(GenericObject odiSource) {
	inverse_ = (OneToOne) odiSource.getClassField(1, myOdiClassInfoInstance);
	super.initializeContents(odiSource);
}

public void flushContents(GenericObject odiTarget) {
	ClassInfo info = OneToOne.myOdiClassInfoInstance;
	odiTarget.setClassField(1, inverse_, info);
	super.flushContents(odiTarget);
}

public void clearContents() {
	inverse_ = null;
	super.clearContents();
}

public OneToOne(ClassInfo info) {
  super(info);
}

private static final ClassInfo getClassInfoInstance() {
    try {
	return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.OneToOne"));
    } catch ( ClassNotFoundException e ) {
	return null;
    }
}

}
