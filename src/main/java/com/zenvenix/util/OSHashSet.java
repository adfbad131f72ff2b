package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A persistent hash set. Like java.util.HashSet it accepts null.
 * <p>
 * In memory the elements are kept in a transient java.util.HashSet. They are stored as one array,
 * elements, which flushContents builds from the in-memory set and initializeContents turns back
 * into it.
 * <p>
 * The iterator is read-only, so that every change goes through the methods that mark the set
 * dirty. equals and hashCode are those of Object, as for other persistent objects.
 */
public class OSHashSet implements Set, IPersistent
{
	/**
	 * Field number 1 in initializeContents and flushContents is resolved against this class info.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashSet"));

	/**
	 * The elements. Replaced by initializeContents after each load.
	 */
	private transient HashSet set;

	/**
	 * The stored elements. Only flushContents and initializeContents use the array, and
	 * flushContents replaces it at each flush.
	 */
	private Object[] elements;

	transient ObjectReference ODIref;

	/**
	 * Required of all IPersistent objects. Users should not set it.
	 */
	public transient byte ODIObjectState;

	/**
	 * Creates an empty set.
	 */
	public OSHashSet()
	{
		set = new HashSet();
	}

	/**
	 * Used when the persistence layer instantiates the set. The elements are filled later by
	 * initializeContents; until then the set is empty, so that a set made this way outside the
	 * persistence layer is usable.
	 */
	public OSHashSet(ClassInfo ci)
	{
		set = new HashSet();
	}

	/**
	 * Reads the array and rebuilds the in-memory set from it.
	 */
	public void initializeContents(GenericObject source)
	{
		elements = (Object[])source.getClassField(1, classInfo);
		if(elements == null) {
			set = new HashSet();
			return;
		}
		ObjectStore.fetch(elements);
		set = new HashSet(Arrays.asList(elements));
	}

	/**
	 * Stores the elements in a new array. The old array, when persistent, is destroyed first so
	 * that nothing is left behind in the database.
	 */
	public void flushContents(GenericObject dest)
	{
		if(elements != null && ObjectStore.isPersistent(elements))
			ObjectStore.destroy(elements);
		elements = set.toArray();
		dest.setClassField(1, elements, classInfo);
	}

	/**
	 * Empties the set and forgets the stored array.
	 */
	public void clearContents()
	{
		elements = null;
		set = new HashSet();
	}

	public ObjectReference ODIgetRef()
	{return ODIref;}
	public void ODIsetRef(ObjectReference ref)
	{ODIref = ref;}
	public byte ODIgetState()
	{return ODIObjectState;}
	public void ODIsetState(byte s)
	{ODIObjectState = s;}

	/**
	 * Returns the number of elements in this set.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return set.size();
	}

	/**
	 * Tests if this set has no elements.
	 */
	public boolean isEmpty()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return set.isEmpty();
	}

	/**
	 * Tests if the object is an element of this set.
	 */
	public boolean contains(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return set.contains(o);
	}

	/**
	 * Tests if every element of the collection is in this set.
	 */
	public boolean containsAll(Collection c)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return set.containsAll(c);
	}

	/**
	 * Adds the object unless it is already in this set.
	 * @return true when the set changed.
	 */
	public boolean add(Object o)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return set.add(o);
	}

	/**
	 * Removes the object from this set.
	 * @return true when it was an element.
	 */
	public boolean remove(Object o)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return set.remove(o);
	}

	/**
	 * Adds every element of the collection.
	 * @return true when the set changed.
	 */
	public boolean addAll(Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return set.addAll(c);
	}

	/**
	 * Removes every element that is in the collection.
	 * @return true when the set changed.
	 */
	public boolean removeAll(Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return set.removeAll(c);
	}

	/**
	 * Keeps only the elements that are in the collection.
	 * @return true when the set changed.
	 */
	public boolean retainAll(Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return set.retainAll(c);
	}

	/**
	 * Removes every element of this set.
	 */
	public void clear()
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		set.clear();
	}

	/**
	 * Returns a read-only iterator over the elements.
	 */
	public Iterator iterator()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableSet(set).iterator();
	}

	/**
	 * Returns the elements in a new array.
	 */
	public Object[] toArray()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return set.toArray();
	}

	/**
	 * Returns the elements in the given array when they fit, otherwise in a new array of its
	 * component type.
	 */
	public Object[] toArray(Object[] a)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return set.toArray(a);
	}
}
