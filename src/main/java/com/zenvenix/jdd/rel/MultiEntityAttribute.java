package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Attribute;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;

import java.util.Collection;

/** a relationship where one entity points to a collection of other entities.
 * You might want to use a more natural relationship between the
 * two entities instead.
 * An example of a much better relationship where you might otherwise have
 * a MultiEntityAttribute would be a ManyToManyWithObj.
 */

public class MultiEntityAttribute extends Attribute implements Relationship {
    Type relatedType_ = null;
    public  MultiEntityAttribute(Type t, String nm, Type rel ) {
	/* The attribute value is held as a java.util.Collection. */
	super(t, nm, Collection.class);
	relatedType_ = rel;
    }
    public Type relatedType() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return relatedType_;
    }

    /** returns the collection stored for the entity, or null if there is none.
     */
    public Collection get(Entity e) {
	return (Collection) getObject(e);
    }
    public void put(Entity e, Collection c) {
	putInternal(e,c);
    }
    /**
     * Deletes every element and then the collection. The attribute is unset first. The contents
     * are copied to an array so that removing from coll inside the loop does not disturb the
     * iteration. Entities go through delete(); other non-null values are destroyed.
     */
    protected void cascadeDelete(Entity defOn) {
	Object[] fetched = null;
	Collection coll = get(defOn);
	// With no collection there is nothing to delete.
	if (coll == null) return;
	unset(defOn);
	Object[] cache = coll.toArray();
	for (int i = 0; i < cache.length; i++) {
	    /* fetch the array contents before the first access */
	    if (cache != fetched) {
		ObjectStore.fetch(cache);
		fetched = cache;
	    }
	    Object val = cache[i];
	    coll.remove(val);
	    if (val instanceof Entity) ((Entity)val).delete();
	    else if (val != null) ObjectStore.destroy(val);
	}
	ObjectStore.destroy(coll);
    }

    /* A collection attribute has no inverse. */
    public Relationship inverse() {
	return null;
    }

static ClassInfo myOdiClassInfoInstance =
		                getClassInfoInstance();


public void initializeContents(GenericObject odiSource) {
	relatedType_ = (Type) odiSource.getClassField(1, myOdiClassInfoInstance);
	super.initializeContents(odiSource);
}

public void flushContents(GenericObject odiTarget) {
	ClassInfo info = MultiEntityAttribute.myOdiClassInfoInstance;
	odiTarget.setClassField(1, relatedType_, info);
	super.flushContents(odiTarget);
}

public void clearContents() {
	relatedType_ = null;
	super.clearContents();
}

public MultiEntityAttribute(ClassInfo info) {
  super(info);
}

private static final ClassInfo getClassInfoInstance() {
    try {
	return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.MultiEntityAttribute"));
    } catch ( ClassNotFoundException e ) {
	return null;
    }
}

}
