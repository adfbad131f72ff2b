package com.zenvenix.jdd.rel;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A one-to-many that maintains a linked list of its members. The
 * list can be singly- or doubly-linked.
 *
 */
public class LinkedOneToMany extends OneToMany {

	/**
	 * Walks from first along the next links. It checks each member's owner, its prev link when the
	 * list is doubly linked, and that last names the final member. For an empty list, last must be
	 * null.
	 */
	private void checkInvariants(Entity owner) {
		Entity p, prev = null;

		for (p = firstAttr().get(owner); p != null; prev = p, p = nextAttr().get(p)) {
			odiAssert(ownerAttr().get(p) == owner);
			if (doublyLinked())
				odiAssert(prevAttr().get(p) == prev);
			if (prev != null)
				odiAssert(nextAttr().get(prev) == p);
		}

		odiAssert(lastAttr().get(owner) == prev);
	}

	private EntityAttribute firstAttr_;
	private EntityAttribute lastAttr_;
	private EntityAttribute nextAttr_;
	private EntityAttribute prevAttr_;
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

	/**
	 * Each accessor fetches this relationship from the store when ODIObjectState is negative, so
	 * the attribute fields are read only after loading.
	 */
	protected final EntityAttribute firstAttr() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return firstAttr_;
	}
	protected final EntityAttribute lastAttr() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return lastAttr_;
	}
	protected final EntityAttribute nextAttr() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return nextAttr_;
	}
	protected final EntityAttribute prevAttr() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return prevAttr_;
	}

	/**
	 *Returns the previous element to the target, or null if there is none.
	 *To be used only when no inverse is available
	 */
	protected final Entity findPrev(Entity owner, Entity target) {
		// Linear walk from first. Returns null both when target is first and when it is not in the
		// list, so callers must already know target belongs to owner.
		Iterator iter = this.iterator(owner);
		Entity prev = null;
		Object next = null;
		while (iter.hasNext()) {
			next = iter.next();
			if (target == next)
				return prev;
			prev = (Entity) next;
		}
		return null;
	}

	/**
	 * Unlinks elem from the list of owner, given the element before it
	 * (null if elem is the first one).
	 */
	protected final void removeInternal(Entity owner, Entity prevObj, Entity elem) {
		// The successor is read before elem's own links are unset below. Removing the only member
		// sets both first and last to null.
		Entity nextObj = (Entity) elem.get(nextAttr());
		if (prevObj == null) {
			owner.put(firstAttr(), nextObj);
		} else {
			prevObj.put(nextAttr(), nextObj);
		}
		if (nextObj == null) {
			owner.put(lastAttr(), prevObj);
		} else if (doublyLinked())
			nextObj.put(prevAttr(), prevObj);
		ownerAttr().secretUnset(elem);
		nextAttr().unset(elem);
		if (doublyLinked())
			prevAttr().unset(elem);
	}

	/**
	 * Creates a LinkedOneToMany with the given owner type, name, related type
	 * name, and inverse name.  If doublyLinked is true, the list is doubly
	 * linked so removal is constant time and doesn't require an invere pointer.
	 */
	public LinkedOneToMany(Type ownerType, String name, Type relType, String inverseName, boolean doublyLinked) {
		super(ownerType, name, relType, inverseName);

		// Next and prev links live on the member type; first and last live on the owner type.
		// prevAttr_ is created only when doubly linked, and doublyLinked() tests its presence, so
		// no separate flag is stored.
		nextAttr_ = new EntityAttribute(relType, "<next " + name + ">", relType, true);
		if (doublyLinked)
			prevAttr_ = new EntityAttribute(relType, "<prev " + name + ">", relType, true);
		firstAttr_ = new EntityAttribute(ownerType, "<first " + name + ">", relType, true);
		lastAttr_ = new EntityAttribute(ownerType, "<last " + name + ">", relType, true);
	}

	public boolean doublyLinked() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return prevAttr_ != null;
	}

	public ToManySet get(Entity owner) {
		return new MemberSet(this, owner);
	}

	public void makeClustered() {
		super.makeClustered();
		firstAttr().makeClustered();
		lastAttr().makeClustered();
		nextAttr().makeClustered();
		if (doublyLinked())
			prevAttr().makeClustered();
	}

	public void makeTransient() {
		super.makeTransient();
		firstAttr().makeTransient();
		lastAttr().makeTransient();
		nextAttr().makeTransient();
		if (doublyLinked())
			prevAttr().makeTransient();
	}

	public Iterator iterator(Entity owner) {
		return new ToManyIterator(owner);
	}

	public synchronized boolean add(Entity owner, Entity member) {
		// This also checks target for null
		if (!checkAdd(owner, member))
			return false;

		// Appends at the tail in constant time. A null last means the list is empty, so the member
		// also becomes first.
		Entity lastElem = (Entity) owner.get(lastAttr());
		if (lastElem == null) {
			owner.put(firstAttr(), member);
		} else {
			lastElem.put(nextAttr(), member);
			if (doublyLinked())
				member.put(prevAttr(), lastElem);
		}
		owner.put(lastAttr(), member);
		ownerAttr().secretPut(member, owner);
		if (debugging) {
			checkInvariants(owner);
			odiAssert(get(owner).contains(member));
		}
		return true;
	}

	public synchronized boolean remove(Entity owner, Entity target) {
		// Rejects a target owned by another owner or by none. Without prev links, finding the
		// predecessor costs a walk from first.
		if ((owner == null) || (owner != ownerAttr().get(target)))
			return false;

		Entity prevObj = null;

		if (doublyLinked()) {
			prevObj = (Entity) target.get(prevAttr());
		} else {
			prevObj = findPrev(owner, target);
		}

		removeInternal(owner, prevObj, target);
		if (debugging) {
			checkInvariants(owner);
			odiAssert((get(owner) == null) || (!get(owner).contains(target)));
		}
		return true;
	}

	public boolean remove(Entity target) {
		// The owner is taken from the target itself; a target with no owner gives false.
		return remove(ownerAttr().get(target), target);
	}

	/**
	 * Only the first attribute is consulted.
	 */
	public boolean isUnset(Entity owner) {
		return owner.isUnset(firstAttr());
	}

	public void initializeContents(GenericObject _gen) {
		final ClassInfo myClassInfo = myOdiClassInfoInstance;

		// Field indexes 1 to 4 must match flushContents. prevAttr_ is stored even when null, so a
		// singly-linked list stays singly linked after reload.
		firstAttr_ = (EntityAttribute) _gen.getClassField(1, myClassInfo);
		lastAttr_ = (EntityAttribute) _gen.getClassField(2, myClassInfo);
		nextAttr_ = (EntityAttribute) _gen.getClassField(3, myClassInfo);
		prevAttr_ = (EntityAttribute) _gen.getClassField(4, myClassInfo);

		super.initializeContents(_gen);
	}

	public void flushContents(GenericObject _gen) {
		final ClassInfo myClassInfo = myOdiClassInfoInstance;

		_gen.setClassField(1, firstAttr_, myClassInfo);
		_gen.setClassField(2, lastAttr_, myClassInfo);
		_gen.setClassField(3, nextAttr_, myClassInfo);
		_gen.setClassField(4, prevAttr_, myClassInfo);
		super.flushContents(_gen);
	}

	public void clearContents() {
		firstAttr_ = null;
		lastAttr_ = null;
		nextAttr_ = null;
		prevAttr_ = null;

		super.clearContents();
	}

	/**
	 * Used by the store when loading; the fields are filled later by initializeContents.
	 */
	public LinkedOneToMany(ClassInfo _c) {
		super(_c);
	}

	// Returns null if the class can't be found.
	private static final ClassInfo getClassInfoInstance() {
		try {
			return ClassInfo.get(Class.forName("com.zenvenix.jdd.rel.LinkedOneToMany"));
		} catch (ClassNotFoundException err) {
			return null;
		}
	}

	/**
	 * prev_ is the element before current_ and is passed to removeInternal as its predecessor.
	 * next() reads next_ ahead, so removing current_ does not lose the rest of the list even
	 * though its next link is unset.
	 */
	protected class ToManyIterator implements Iterator {

		ToManyIterator(Entity owner) {
			super();

			owner_ = owner;
			current_ = null;
			prev_ = null;
			next_ = (Entity) owner.get(LinkedOneToMany.this.firstAttr());
		}

		public boolean hasNext() {
			return next_ != null;
		}

		public Object next() {
			if (!hasNext())
				throw new NoSuchElementException();

			prev_ = current_;
			current_ = next_;
			next_ = (Entity) next_.get(LinkedOneToMany.this.nextAttr());

			return current_;
		}

		public void remove() {
			if (current_ == null)
				throw new IllegalStateException("There is no current element");

			LinkedOneToMany.this.removeInternal(owner_, prev_, current_);
			// The removed element is no longer in the list, so its predecessor
			// stays the predecessor of the next element.
			current_ = prev_;
		}

		private Entity owner_;
		private Entity current_ = null;
		private Entity prev_ = null;
		private Entity next_;
	}

	/**
	 * A live view over the linked list. Nothing is copied, so changes to the relationship show
	 * through at once.
	 */
	public static class MemberSet extends AbstractSet implements ToManySet {

		MemberSet(LinkedOneToMany relationship, Entity owner) {
			super();

			many_ = relationship;
			owner_ = owner;
		}

		public Entity owner() {
			return owner_;
		}

		public Relationship relationship() {
			return many_;
		}

		public boolean add(Object object) {
			return many_.add(owner(), (Entity) object);
		}

		public boolean remove(Object entity) {
			Entity e = (Entity) entity;
			// Members of another owner are refused here, before removal looks the owner up from
			// the member.
			if (e.get(many_.ownerAttr()) != owner_)
				return false;

			many_.remove(e);
			return true;
		}

		public Iterator iterator() {
			return many_.iterator(owner());
		}

		/**
		 * Return the first entity in the collection, or null if empty.
		 */
		public Entity pick() {
			// Constant time through the first attribute, unlike size.
			return many_.firstAttr().get(owner());
		}

		/**
		 * No count is kept, so size walks the whole list on each call.
		 */
		public synchronized int size() {
			Iterator iter = iterator();
			int size = 0;

			while (iter.hasNext()) {
				size++;
				iter.next();
			}

			return size;
		}

		private Entity owner_;
		private final LinkedOneToMany many_;
	}
}
