package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * A persistent list, indexed from 0 like java.util.Vector. It accepts null elements.
 * <p>
 * In memory the elements are kept in a transient java.util.Vector. They are stored as one array,
 * elements, which flushContents builds from the in-memory vector and initializeContents turns
 * back into it.
 * <p>
 * The iterators and the sublists are read-only, so that every change goes through the methods
 * that mark the list dirty. equals and hashCode are those of Object, as for other persistent
 * objects.
 */
public class OSVector implements List, IPersistent
{
	/**
	 * Field number 1 in initializeContents and flushContents is resolved against this class info.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVector"));

	/**
	 * The elements. Replaced by initializeContents after each load.
	 */
	private transient Vector list;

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
	 * Creates an empty list with the default initial capacity.
	 */
	public OSVector()
	{
		list = new Vector();
	}

	/**
	 * Creates an empty list with the given initial capacity.
	 * @param initialCapacity the initial capacity of the in-memory vector.
	 */
	public OSVector(int initialCapacity)
	{
		list = new Vector(initialCapacity);
	}

	/**
	 * Used when the persistence layer instantiates the list. The elements are filled later by
	 * initializeContents; until then the list is empty, so that a list made this way outside the
	 * persistence layer is usable.
	 */
	public OSVector(ClassInfo ci)
	{
		list = new Vector();
	}

	/**
	 * Reads the array and rebuilds the in-memory vector from it.
	 */
	public void initializeContents(GenericObject source)
	{
		elements = (Object[])source.getClassField(1, classInfo);
		if(elements == null) {
			list = new Vector();
			return;
		}
		ObjectStore.fetch(elements);
		list = new Vector(Arrays.asList(elements));
	}

	/**
	 * Stores the elements in a new array. The old array, when persistent, is destroyed first so
	 * that nothing is left behind in the database.
	 */
	public void flushContents(GenericObject dest)
	{
		if(elements != null && ObjectStore.isPersistent(elements))
			ObjectStore.destroy(elements);
		elements = list.toArray();
		dest.setClassField(1, elements, classInfo);
	}

	/**
	 * Empties the list and forgets the stored array.
	 */
	public void clearContents()
	{
		elements = null;
		list = new Vector();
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
	 * Returns the number of elements in this list.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.size();
	}

	/**
	 * Tests if this list has no elements.
	 */
	public boolean isEmpty()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.isEmpty();
	}

	/**
	 * Tests if the object is an element of this list.
	 */
	public boolean contains(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.contains(o);
	}

	/**
	 * Tests if every element of the collection is in this list.
	 */
	public boolean containsAll(Collection c)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.containsAll(c);
	}

	/**
	 * Returns the element at the index.
	 * @exception ArrayIndexOutOfBoundsException when the index is negative or not below size().
	 */
	public Object get(int index)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.get(index);
	}

	/**
	 * Returns the index of the first element equal to the object, or -1 when there is none.
	 */
	public int indexOf(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.indexOf(o);
	}

	/**
	 * Returns the index of the last element equal to the object, or -1 when there is none.
	 */
	public int lastIndexOf(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.lastIndexOf(o);
	}

	/**
	 * Appends the object at the end of this list.
	 * @return true, as for every list.
	 */
	public boolean add(Object o)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.add(o);
	}

	/**
	 * Inserts the object at the index; the elements from there on move up by one.
	 */
	public void add(int index, Object o)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		list.add(index, o);
	}

	/**
	 * Replaces the element at the index.
	 * @return the element that was there.
	 */
	public Object set(int index, Object o)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.set(index, o);
	}

	/**
	 * Removes the element at the index; the elements after it move down by one.
	 * @return the removed element.
	 */
	public Object remove(int index)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.remove(index);
	}

	/**
	 * Removes the first element equal to the object.
	 * @return true when there was one.
	 */
	public boolean remove(Object o)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.remove(o);
	}

	/**
	 * Appends every element of the collection, in the order of its iterator.
	 * @return true when the list changed.
	 */
	public boolean addAll(Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.addAll(c);
	}

	/**
	 * Inserts every element of the collection at the index, in the order of its iterator.
	 * @return true when the list changed.
	 */
	public boolean addAll(int index, Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.addAll(index, c);
	}

	/**
	 * Removes every element that is in the collection.
	 * @return true when the list changed.
	 */
	public boolean removeAll(Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.removeAll(c);
	}

	/**
	 * Keeps only the elements that are in the collection.
	 * @return true when the list changed.
	 */
	public boolean retainAll(Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return list.retainAll(c);
	}

	/**
	 * Removes every element of this list.
	 */
	public void clear()
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		list.clear();
	}

	/**
	 * Returns a read-only iterator over the elements, in order.
	 */
	public Iterator iterator()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableList(list).iterator();
	}

	/**
	 * Returns a read-only list iterator over the elements, starting at the first.
	 */
	public ListIterator listIterator()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableList(list).listIterator();
	}

	/**
	 * Returns a read-only list iterator over the elements, starting at the index.
	 */
	public ListIterator listIterator(int index)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableList(list).listIterator(index);
	}

	/**
	 * Returns a read-only view of the elements from fromIndex, inclusive, to toIndex, exclusive.
	 */
	public List subList(int fromIndex, int toIndex)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableList(list).subList(fromIndex, toIndex);
	}

	/**
	 * Returns the elements in a new array, in order.
	 */
	public Object[] toArray()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.toArray();
	}

	/**
	 * Returns the elements in the given array when they fit, otherwise in a new array of its
	 * component type.
	 */
	public Object[] toArray(Object[] a)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.toArray(a);
	}
}
