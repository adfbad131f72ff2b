package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A persistent set meant for a few elements, such as the subtypes of a jdd Type. It accepts null.
 * <p>
 * In memory the elements are kept in a transient array, in the order they were added, and found
 * by linear search with equals, so loading the set never calls hashCode on its elements, which
 * for persistent elements would fetch each of them. They are stored as one array, elements, which
 * flushContents builds from the in-memory array and initializeContents turns back into it.
 * <p>
 * The iterator is read-only, so that every change goes through the methods that mark the set
 * dirty. equals and hashCode are those of Object, as for other persistent objects.
 */
public class OSSmallSet implements Set, IPersistent
{
	/**
	 * Field number 1 in initializeContents and flushContents is resolved against this class info.
	 * A subclass numbers its own fields after it.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSSmallSet"));

	/**
	 * The capacity of a new set.
	 */
	private static final int DEFAULT_CAPACITY = 4;

	/**
	 * The elements in memory, table[0] to table[count - 1]. Rebuilt by initializeContents after
	 * each load.
	 */
	private transient Object[] table;
	private transient int count;

	/**
	 * Counts the changes, so that an iterator can tell that the set changed under it.
	 */
	private transient int modCount;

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
	public OSSmallSet()
	{
		table = new Object[DEFAULT_CAPACITY];
	}

	/**
	 * Used when the persistence layer instantiates the set. The elements are filled later by
	 * initializeContents; until then the set is empty, so that a set made this way outside the
	 * persistence layer is usable.
	 */
	public OSSmallSet(ClassInfo ci)
	{
		table = new Object[DEFAULT_CAPACITY];
	}

	/**
	 * Reads the array and rebuilds the in-memory array from it.
	 */
	public void initializeContents(GenericObject source)
	{
		elements = (Object[])source.getClassField(1, classInfo);
		count = 0;
		modCount++;
		if(elements == null) {
			table = new Object[DEFAULT_CAPACITY];
			return;
		}
		ObjectStore.fetch(elements);
		table = new Object[Math.max(elements.length, DEFAULT_CAPACITY)];
		System.arraycopy(elements, 0, table, 0, elements.length);
		count = elements.length;
	}

	/**
	 * Stores the elements in a new array. The old array, when persistent, is destroyed first so
	 * that nothing is left behind in the database.
	 */
	public void flushContents(GenericObject dest)
	{
		if(elements != null && ObjectStore.isPersistent(elements))
			ObjectStore.destroy(elements);
		elements = new Object[count];
		System.arraycopy(table, 0, elements, 0, count);
		dest.setClassField(1, elements, classInfo);
	}

	/**
	 * Empties the set and forgets the stored array.
	 */
	public void clearContents()
	{
		elements = null;
		table = new Object[DEFAULT_CAPACITY];
		count = 0;
		modCount++;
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
	 * Returns the index of the element in the in-memory array, or -1 when it is absent.
	 */
	private int indexOf(Object o)
	{
		for(int i = 0; i < count; i++) {
			if(o == null ? table[i] == null : o.equals(table[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the number of elements in this set.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return count;
	}

	/**
	 * Tests if this set has no elements.
	 */
	public boolean isEmpty()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return count == 0;
	}

	/**
	 * Tests if the object is an element of this set.
	 */
	public boolean contains(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return indexOf(o) >= 0;
	}

	/**
	 * Tests if every element of the collection is in this set.
	 */
	public boolean containsAll(Collection c)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		for(Iterator iter = c.iterator(); iter.hasNext();) {
			if(indexOf(iter.next()) < 0)
				return false;
		}
		return true;
	}

	/**
	 * Adds the object after the other elements, unless it is already in this set.
	 * @return true when the set changed, false when the object was already an element.
	 */
	public boolean add(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(indexOf(o) >= 0)
			return false;
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		if(count == table.length) {
			Object[] bigger = new Object[2 * table.length];
			System.arraycopy(table, 0, bigger, 0, count);
			table = bigger;
		}
		table[count++] = o;
		modCount++;
		return true;
	}

	/**
	 * Removes the object from this set. The elements after it move down, so they keep their order.
	 * @return true when the object was an element.
	 */
	public boolean remove(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		int i = indexOf(o);
		if(i < 0)
			return false;
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		System.arraycopy(table, i + 1, table, i, count - i - 1);
		// Drop the reference left in the freed slot.
		table[--count] = null;
		modCount++;
		return true;
	}

	/**
	 * Adds every element of the collection, through add.
	 * @return true when the set changed.
	 */
	public boolean addAll(Collection c)
	{
		boolean changed = false;
		for(Iterator iter = c.iterator(); iter.hasNext();) {
			if(add(iter.next()))
				changed = true;
		}
		return changed;
	}

	/**
	 * Removes every element that is in the collection, through remove.
	 * @return true when the set changed.
	 */
	public boolean removeAll(Collection c)
	{
		boolean changed = false;
		for(Iterator iter = c.iterator(); iter.hasNext();) {
			if(remove(iter.next()))
				changed = true;
		}
		return changed;
	}

	/**
	 * Keeps only the elements that are in the collection, removing the others through remove.
	 * @return true when the set changed.
	 */
	public boolean retainAll(Collection c)
	{
		Object[] current = toArray();
		boolean changed = false;
		for(int i = current.length - 1; i >= 0; i--) {
			if(!c.contains(current[i]) && remove(current[i]))
				changed = true;
		}
		return changed;
	}

	/**
	 * Removes every element of this set, last first, through remove, so that a subclass which
	 * keeps other objects in step with its elements sees each removal.
	 */
	public void clear()
	{
		Object[] removed = toArray();
		for(int i = removed.length - 1; i >= 0; i--)
			remove(removed[i]);
	}

	/**
	 * Returns a read-only iterator over the elements, in the order they were added. It fails with
	 * ConcurrentModificationException when the set changes, or is loaded again, after it was
	 * made.
	 */
	public Iterator iterator()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return new Iterator() {
			private int next = 0;
			private final int expectedModCount = modCount;

			public boolean hasNext()
			{
				return next < count;
			}

			public Object next()
			{
				if (ODIObjectState < 0) ObjectStore.fetch(OSSmallSet.this);
				if(modCount != expectedModCount)
					throw new ConcurrentModificationException();
				if(next >= count)
					throw new NoSuchElementException();
				return table[next++];
			}

			public void remove()
			{
				throw new UnsupportedOperationException("The iterator of an OSSmallSet is read-only.");
			}
		};
	}

	/**
	 * Returns the elements in a new array, in the order they were added.
	 */
	public Object[] toArray()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		Object[] a = new Object[count];
		System.arraycopy(table, 0, a, 0, count);
		return a;
	}

	/**
	 * Returns the elements in the given array when they fit, otherwise in a new array of its
	 * component type. A longer array gets null after the last element.
	 */
	public Object[] toArray(Object[] a)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(a.length < count)
			a = (Object[])Array.newInstance(a.getClass().getComponentType(), count);
		System.arraycopy(table, 0, a, 0, count);
		if(a.length > count)
			a[count] = null;
		return a;
	}
}
