package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Attribute;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;

import java.util.Iterator;
import java.util.Map;

/** This is an implementation of a many to many relationship. Relationships
 * of this sort always conform to the same interface so they can all be
 * accessed with the same code. More complicated relationships, like this one,
 * have somewhat more complicated semantics.<p>
 *
 * Every pair of related entities is joined by a link entity of the link type.
 */
public class ManyToManyWithObj extends AbstractToMany implements Relationship {
    private Attribute mapAttr_;
    private ManyToManyWithObj inverse_;
    private Type linkType_;

    /** Each entity keeps its map of related entity to link entity
     * in this attribute.
     */
    protected final Attribute mapAttr() {
	// The persistent fields are fetched before reading whenever ODIObjectState is negative; the
	// other accessors follow the same rule.
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return mapAttr_;
    } 
    /**
     * Returns the entity's map, creating and storing an empty one on first use. link, unlink and
     * add go through here, so each of them leaves a map on e. getMap, get and getLink never create
     * one and return null instead.
     */
    private MapImpl initMap(Entity e) {
	MapImpl m = (MapImpl)mapAttr().getObject(e);
	if (m == null) {
	    m = new MapImpl(this, e);
	    mapAttr().putObject(e, m);
	}
	return m;
    }

    /**
     * Builds the inverse end. It is called only from the public constructor with this as inv, so
     * the two ends always refer to each other.
     */
    private ManyToManyWithObj(Type t, String nm, ManyToManyWithObj inv) {
	super(t, nm);
	inverse_ = inv;
	// The map attribute is named from nm, so "friends" gives "<map for friends>".
	Attribute a = new Attribute(t, "<map for " + nm + ">", MapImpl.class, true);
	// When bit 2 of ODIObjectState is set, the object is marked dirty before the field write.
	if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
	mapAttr_ = a;
	}
    public ManyToManyWithObj(Type t, String nm, Type invT, String invNm, String linkTypeName) {
	super(t, nm);
	inverse_ = new ManyToManyWithObj(invT, invNm, this);
	// Reuses a link type of that name in the same database, or creates one. Relationships that
	// name the same link type share it.
	linkType_ = Type.findType(linkTypeName, com.zenvenix.Database.of(t));
	if (linkType_ == null) {
	    linkType_ = new com.zenvenix.jdd.Type(com.zenvenix.Database.of(t), linkTypeName);
	}
	// Both ends make their links of the same type.
	inverse_.linkType_ = linkType_;
	Attribute a = new Attribute(t, "<map for " + nm + ">", MapImpl.class, true);
	if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
	mapAttr_ = a;
    }
    public Type linkType() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return this.linkType_;
    }

    public Map getMap(Entity e) {
	return (Map) mapAttr().getObject(e);
    }
    /** convenience function. Returns null if the entity has no map yet. */
    public ToManySet get(Entity e) {
	Map l = getMap(e);
	return l == null? null: new SetWrapper(this, e, l.keySet());
    }
    /** The links are let go, then the entity's own map is destroyed when it is persistent. */
    protected void deleteAttrForEntity(Entity e) {
	Map l = getMap(e);
	super.deleteAttrForEntity(e);
	if (l != null && ObjectStore.isPersistent(l)) ObjectStore.destroy(l);
    }
    public Entity getLink(Entity e, Entity r) {
	Map l = getMap(e);
	return l == null? null: (Entity)l.get(r);
    }

    /**
     * This method joins two objects. It will return the link object.
     * If they are already linked, the link object will be returned.
     */
    public synchronized Entity link(Entity e, Entity r) {
	MapImpl l = initMap(e);
	Entity link = (Entity)l.get(r);
	if (link != null) return link;
	link = linkType().create();
	// secretPut also writes r's map on the inverse end, so both directions resolve to the same
	// link entity.
	l.secretPut(r, link);
	linkType().addToExtent(link);
	return link;
    }
    /**
     * If they are not linked, does nothing.
     */
    public synchronized void unlink(Entity e, Entity r) {
	// MapImpl.remove also drops the inverse entry and deletes the link entity. If e had no map, an
	// empty one is created.
	initMap(e).remove(r);
    }

    /**
     * Links the two entities unless they are already linked.
     * Returns true if a new link was made.
     */
    public synchronized boolean add(Entity e, Entity r) {
	Map l = initMap(e);
	// The link already exists, so no second link entity is made.
	if (l.containsKey(r)) return false;
	link(e, r);
	return true;
    }
    public boolean remove(Entity e, Entity r) {
	// When no link exists this never creates a map, because getLink does not.
	if (getLink(e, r) != null) {
	    unlink(e, r);
	    return true;
	} else {
	    return false; // nothing to remove
	}
    }
    public Type relatedType() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	// The related type is the type that the inverse end is defined on.
	return inverse_.definedOnType();
    }
    public Relationship inverse() {
	if (ODIObjectState < 0) ObjectStore.fetch(this);
	return inverse_;
    }
    public void makeClustered() {
	super.makeClustered();
	mapAttr().makeClustered();
    }
    public void makeTransient() {
	super.makeTransient();
	mapAttr().makeTransient();
    }

    /**
     * Unset covers both cases: no map was ever made, or every link was removed.
     */
    public boolean isUnset(Entity e) {
	Map l = (Map)mapAttr().getObject(e);
	return l == null || l.isEmpty();
    }

static ClassInfo myOdiClassInfoInstance =
		                getClassInfoInstance();


/**
 * Indices 1 to 3 must match flushContents; superclass fields follow.
 */
public void initializeContents(GenericObject odiSource) {
	ClassInfo info = ManyToManyWithObj.myOdiClassInfoInstance;
	mapAttr_ = (Attribute) odiSource.getClassField(1, info);
	inverse_ = (ManyToManyWithObj) odiSource.getClassField(2, info);
	linkType_ = (Type) odiSource.getClassField(3, info);
	super.initializeContents(odiSource);
}

public void flushContents(GenericObject odiTarget) {
	ClassInfo info = ManyToManyWithObj.myOdiClassInfoInstance;
	odiTarget.setClassField(1, mapAttr_, info);
	odiTarget.setClassField(2, inverse_, info);
	odiTarget.setClassField(3, linkType_, info);
	super.flushContents(odiTarget);
}

public void clearContents() {
	mapAttr_ = null;
	inverse_ = null;
	linkType_ = null;
	super.clearContents();
}

public ManyToManyWithObj(ClassInfo info) {
  super(info);
}

private static final ClassInfo getClassInfoInstance() {
    try {
	return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.ManyToManyWithObj"));
    } catch ( ClassNotFoundException e ) {
	return null;
    }
}

/**
 * A read view over the map's key set, so its elements are the related entities, not the links.
 * pick returns the first element in iteration order, or null when empty.
 */
protected static  class SetWrapper extends java.util.AbstractSet
    implements ToManySet {
    private Entity owner_;
    private java.util.Set innerSet_;
    private final ManyToManyWithObj relationship_;
    SetWrapper(ManyToManyWithObj r, Entity e, java.util.Set s) {
	relationship_ = r;
	owner_ = e;
	innerSet_ = s;
    }
    public Entity owner() { return owner_; }
    public Relationship relationship() { return relationship_; }
    public Entity pick() { Iterator it = iterator(); return it.hasNext()? (Entity)it.next() : null; }
    public Iterator iterator() { return innerSet_.iterator(); }
    public int size() { return innerSet_.size(); }

}

/**
 * Keys are related entities and values are link entities. The public put is refused except while
 * growing, so entries come in only through secretPut.
 */
protected static class MapImpl extends com.zenvenix.util.OSSmallMap {
    private Entity owner_;
    private ManyToManyWithObj relationship_;
    MapImpl(ManyToManyWithObj r, Entity e) {
	relationship_ = r;
	// growing_ is transient, so it is not kept with the stored map.
	growing_ = false;
	owner_ = e;
    }
    public Entity owner() {
	ObjectStore.fetch(this);
	return owner_;
    }
    public Relationship relationship() {
	ObjectStore.fetch(this);
	return relationship_;
    }
    // We need to make sure no one uses these, as they fail to do all the right stuff.
    public Object put(Object key, Object val) {
	ObjectStore.fetch(this);
	if (growing_)
	    return super.put(key, val);
	else
	    throw new UnsupportedOperationException(
		"Use the link method on the ManyToManyWithObj relationship that map came from");
    }
    void secretPut(Entity k, Entity val) {
	ObjectStore.fetch(this);
        super.put(k, val);
	// Writes the reverse entry (owner to the same link) into k's map on the inverse end, going
	// past the put guard.
	Object back = ((ManyToManyWithObj)relationship_.inverse()).initMap(k).superPut(owner(), val);
	// link checked the forward map first, so no reverse entry should exist yet.
	relationship_.odiAssert(back == null, "We already checked that it wasn't there.");
    }

    public Object remove(Object key) {
	ObjectStore.fetch(this);
	Entity k = (Entity) key;
	Entity val = (Entity) super.remove(k);
	// A null value means r was not linked, and nothing else changes.
	if (val == null) return null;
	Object back = ((ManyToManyWithObj)relationship_.inverse()).initMap(k).superRemove(owner());
	// The reverse entry must hold the very same link entity.
	relationship_.odiAssert(back == val, "Referential integrity");
	/* Now do the object delete. */
        val.delete();
	return null; /* because it has been deleted */
    }

    private transient boolean growing_;
    /** Allows the superclass to use put while it grows and rehashes the map.
     */
    protected synchronized void grow() {
	// The finally block resets growing_ even if super.grow throws, so put is guarded again
	// afterwards.
	try {
	    ObjectStore.dirty(this);
	    growing_ = true;
	    super.grow();
	} finally {
	    growing_ = false;
	}
    }
    /* private versions of functions that we will actually use. */
    private Object superPut(Entity key, Entity val) {
	return super.put(key, val);
    }
    private Object superRemove(Entity key) {
	return super.remove(key);
    }

static ClassInfo myOdiClassInfoInstance =
		                getClassInfoInstance();


public void initializeContents(GenericObject odiSource) {
	ClassInfo info = MapImpl.myOdiClassInfoInstance;
	owner_ = (Entity) odiSource.getClassField(1, info);
	relationship_ = (ManyToManyWithObj) odiSource.getClassField(2, info);
	super.initializeContents(odiSource);
}

public void flushContents(GenericObject odiTarget) {
	ClassInfo info = MapImpl.myOdiClassInfoInstance;
	odiTarget.setClassField(1, owner_, info);
	odiTarget.setClassField(2, relationship_, info);
	super.flushContents(odiTarget);
}

public void clearContents() {
	owner_ = null;
	relationship_ = null;
	super.clearContents();
}

public MapImpl(ClassInfo info) {
  super(info);
}

private static final ClassInfo getClassInfoInstance() {
    try {
	return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.ManyToManyWithObj$MapImpl"));
    } catch ( ClassNotFoundException e ) {
	return null;
    }
}
}

}
