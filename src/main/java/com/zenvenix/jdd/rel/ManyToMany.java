/*
 * Keeps a many-to-many link as two ManyToMany objects that point at each other, each keeping one
 * SetImpl per owner in a hidden attribute on its owner type. The public constructor builds the
 * inverse through the private one, passing itself in, so the two sides share one pair of
 * references. add and remove go through the owner's SetImpl, which changes its own contents and
 * then mirrors the change into the target's set on the inverse side. initializeContents,
 * flushContents and clearContents move the fields to and from a GenericObject by field index.
 */
package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Attribute;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;
import com.zenvenix.util.OSSmallSet;

import java.util.Iterator;

/**
 * A many-to-many relationship.
 *
 */
public class ManyToMany extends AbstractToMany implements Relationship {

	protected final Attribute setAttr() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return setAttr_;
	}

	/**
	 * Returns the owner's set and creates and stores an empty one on first use, so even a remove
	 * on an owner with no set leaves a set behind and makes isUnset false.
	 */
	private SetImpl initSet(Entity owner) {
		SetImpl set = (SetImpl) setAttr().getObject(owner);
		if (set == null) {
			set = new SetImpl(this, owner);
			setAttr().putObject(owner, set);
		}

		return set;
	}

	/**
	 * Builds only the inverse side; it takes the existing inverse instead of constructing one,
	 * which would otherwise recurse without end.
	 */
	private ManyToMany(Type ownerType, String name, ManyToMany inverse) {
		super(ownerType, name);
		inverse_ = inverse;

		Attribute setAttr = new Attribute(ownerType, "<set for " + name + ">", SetImpl.class, true);
		if ((ODIObjectState & 2) != 0)
			ObjectStore.dirty(this);

		setAttr_ = setAttr;
	}

	public ManyToMany(Type ownerType, String name, Type relType, String inverseName) {
		super(ownerType, name);
		// The inverse is defined on relType, so relatedType here returns relType, and the
		// inverse's relatedType returns ownerType.
		inverse_ = new ManyToMany(relType, inverseName, this);

		Attribute setAttr = new Attribute(ownerType, "<set for " + name + ">", SetImpl.class, true);
		if ((ODIObjectState & 2) != 0)
			ObjectStore.dirty(this);

		setAttr_ = setAttr;
	}

	/**
	 * Returns null until initSet has created a set for this owner.
	 */
	public ToManySet get(Entity owner) {
		return (ToManySet) setAttr().getObject(owner);
	}

	//
	// Return the type of this relationship, which is the
	// type of elements in the set.
	//
	public Type relatedType() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return inverse_.definedOnType();
	}

	public Relationship inverse() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return inverse_;
	}

	public void makeClustered() {
		super.makeClustered();
		setAttr().makeClustered();
	}

	public void makeTransient() {
		super.makeTransient();
		setAttr().makeTransient();
	}

	public synchronized boolean add(Entity owner, Entity target) {
		return initSet(owner).add(target);
	}

	public synchronized boolean remove(Entity owner, Entity target) {
		return initSet(owner).remove(target);
	}

	/**
	 * Stays false once a set exists, even after every member has been removed.
	 */
	public boolean isUnset(Entity owner) {
		return setAttr().getObject(owner) == null;
	}

	// ---- protected ---------------------------------------

	protected static class SetImpl extends OSSmallSet implements ToManySet {

		SetImpl(ManyToMany relationship, Entity owner) {
			super();

			many_ = relationship;
			owner_ = owner;
		}

		public Entity owner() {
			if (ODIObjectState < 0)
				ObjectStore.fetch(this);
			return owner_;
		}

		public Relationship relationship() {
			if (ODIObjectState < 0)
				ObjectStore.fetch(this);
			return many_;
		}

		//
		// Plain set operations without updating the inverse side; used when
		// the inverse set is being kept in step.
		//
		private boolean superAdd(Object o) {
			return super.add(o);
		}

		private boolean superRemove(Object o) {
			return super.remove(o);
		}

		/**
		 * Adds the target and records the owner in the target's inverse set.
		 */
		public boolean add(Object o) {
			if (ODIObjectState < 0)
				ObjectStore.fetch(this);

			Entity target = (Entity) o;
			if (target == null)
				throw new IllegalArgumentException("ManyToMany: " + many_.name() + " can't add a null object.");
			// The type check runs before the duplicate check, so a wrong-typed entity always
			// throws, even if it is somehow already present.
			if (!target.type().conformsTo(many_.relatedType()))
				throw new IllegalArgumentException(
						many_.name() + " object should be a: " + many_.relatedType().name());

			// A duplicate returns false without touching the inverse side, so the two sides cannot
			// drift apart on a repeated add.
			if (contains(target)) {
				return false;
			}
			super.add(target);
			// inverse_ is read directly from the field rather than through inverse(), so the
			// relationship's state has to be fetched first.
			if (many_.ODIObjectState < 0)
				ObjectStore.fetch(many_);
			// superAdd skips the checks and mirroring in add, so the inverse set does not try to
			// add the pair back to this side.
			many_.inverse_.initSet(target).superAdd(owner_);

			return true;
		}

		/**
		 * No null or type check; any object not in the set gives false.
		 */
		public boolean remove(Object o) {
			if (ODIObjectState < 0)
				ObjectStore.fetch(this);
			Entity target = (Entity) o;
			if (!contains(target)) {
				return false;
			}
			super.remove(target);
			if (many_.ODIObjectState < 0)
				ObjectStore.fetch(many_);
			many_.inverse_.initSet(target).superRemove(owner_);

			return true;
		}

		/**
		 * Return the first entity in the collection, or null if empty.
		 */
		public Entity pick() {
			// Returns whatever the set's iterator yields first; no order is imposed here.
			Iterator iter = this.iterator();
			if (iter.hasNext())
				return (Entity) iter.next();
			return null;
		}

		public SetImpl(ClassInfo _c) {
			super(_c);
		}

		public void initializeContents(GenericObject _gen) {
			final ClassInfo myClassInfo = myOdiClassInfoInstance;

			// Indices 1 and 2 must match those written in flushContents.
			owner_ = (Entity) _gen.getClassField(1, myClassInfo);
			many_ = (ManyToMany) _gen.getClassField(2, myClassInfo);

			super.initializeContents(_gen);
		}

		public void flushContents(GenericObject _gen) {
			//
			// Flush contents of this class before flushing super class contents;
			// otherwise contents for inherited classes are flushed before contents of
			// this class.
			//
			final ClassInfo myClassInfo = myOdiClassInfoInstance;

			_gen.setClassField(1, owner_, myClassInfo);
			_gen.setClassField(2, many_, myClassInfo);
			super.flushContents(_gen);
		}

		public void clearContents() {
			owner_ = null;
			many_ = null;

			super.clearContents();
		}

		// Returns null if the class can't be found.
		private static final ClassInfo getClassInfoInstance() {
			try {
				return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.ManyToMany$SetImpl"));
			} catch (ClassNotFoundException err) {
				return null;
			}
		}

		static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
		private Entity owner_;
		private ManyToMany many_;
	}

	private Attribute setAttr_;
	private ManyToMany inverse_;
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

	public void initializeContents(GenericObject _gen) {
		final ClassInfo myClassInfo = myOdiClassInfoInstance;

		// Field 1 is the set attribute and field 2 the inverse, the same order flushContents
		// writes.
		setAttr_ = (Attribute) _gen.getClassField(1, myClassInfo);
		inverse_ = (ManyToMany) _gen.getClassField(2, myClassInfo);

		super.initializeContents(_gen);
	}

	public void flushContents(GenericObject _gen) {
		//
		// Flush contents of this class before flushing super class contents;
		// otherwise contents for inherited classes are flushed before contents of
		// this class.
		//
		final ClassInfo myClassInfo = myOdiClassInfoInstance;

		_gen.setClassField(1, setAttr_, myClassInfo);
		_gen.setClassField(2, inverse_, myClassInfo);
		super.flushContents(_gen);
	}

	public void clearContents() {
		setAttr_ = null;
		inverse_ = null;

		super.clearContents();
	}

	public ManyToMany(ClassInfo _c) {
		super(_c);
	}

	// Returns null if the class can't be found.
	private static final ClassInfo getClassInfoInstance() {
		try {
			return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.ManyToMany"));
		} catch (ClassNotFoundException err) {
			return null;
		}
	}
}
