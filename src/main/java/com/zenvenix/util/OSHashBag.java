package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A persistent bag: an unordered collection that may hold an element several times. It accepts
 * null.
 * <p>
 * In memory each distinct element is a key of a transient java.util.HashMap whose value is the
 * number of times the bag holds it. The elements are stored as one array, elements, in which each
 * element appears as many times as the bag holds it; flushContents builds it from the in-memory
 * map and initializeContents turns it back into the map.
 * <p>
 * The iterator is read-only, so that every change goes through the methods that mark the bag
 * dirty. It returns each element as many times as the bag holds it, the copies one after the
 * other. equals and hashCode are those of Object, as for other persistent objects.
 */
public class OSHashBag implements Collection, IPersistent
{
	/**
	 * Field number 1 in initializeContents and flushContents is resolved against this class info.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashBag"));

	/**
	 * The number of times the bag holds each element, as an Integer above 0. Replaced by
	 * initializeContents after each load.
	 */
	private transient HashMap counts;

	/**
	 * The number of elements, counting each copy: the sum of the counts.
	 */
	private transient int size;

	/**
	 * Counts the changes, so that an iterator can tell that the bag changed under it.
	 */
	private transient int modCount;

	/**
	 * The stored elements, each as many times as the bag holds it. Only flushContents and
	 * initializeContents use the array, and flushContents replaces it at each flush.
	 */
	private Object[] elements;

	transient ObjectReference ODIref;

	/**
	 * Required of all IPersistent objects. Users should not set it.
	 */
	public transient byte ODIObjectState;

	/**
	 * Creates an empty bag.
	 */
	public OSHashBag()
	{
		counts = new HashMap();
	}

	/**
	 * Used when the persistence layer instantiates the bag. The elements are filled later by
	 * initializeContents; until then the bag is empty, so that a bag made this way outside the
	 * persistence layer is usable.
	 */
	public OSHashBag(ClassInfo ci)
	{
		counts = new HashMap();
	}

	/**
	 * Reads the array and rebuilds the in-memory counts from it.
	 */
	public void initializeContents(GenericObject source)
	{
		elements = (Object[])source.getClassField(1, classInfo);
		counts = new HashMap();
		size = 0;
		modCount++;
		if(elements == null)
			return;
		ObjectStore.fetch(elements);
		for(int i = 0; i < elements.length; i++)
			addCopies(elements[i], 1);
	}

	/**
	 * Stores the elements in a new array. The old array, when persistent, is destroyed first so
	 * that nothing is left behind in the database.
	 */
	public void flushContents(GenericObject dest)
	{
		if(elements != null && ObjectStore.isPersistent(elements))
			ObjectStore.destroy(elements);
		elements = toArray();
		dest.setClassField(1, elements, classInfo);
	}

	/**
	 * Empties the bag and forgets the stored array.
	 */
	public void clearContents()
	{
		elements = null;
		counts = new HashMap();
		size = 0;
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
	 * Adds n copies of the object to the in-memory counts.
	 */
	private void addCopies(Object o, int n)
	{
		Integer count = (Integer)counts.get(o);
		counts.put(o, new Integer(count == null ? n : count.intValue() + n));
		size += n;
		modCount++;
	}

	/**
	 * Returns the number of elements in this bag, counting each copy.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return size;
	}

	/**
	 * Tests if this bag has no elements.
	 */
	public boolean isEmpty()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return size == 0;
	}

	/**
	 * Tests if this bag holds the object at least once.
	 */
	public boolean contains(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return counts.containsKey(o);
	}

	/**
	 * Tests if this bag holds every element of the collection at least once.
	 */
	public boolean containsAll(Collection c)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return counts.keySet().containsAll(c);
	}

	/**
	 * Adds one copy of the object.
	 * @return true, as the bag always changes.
	 */
	public boolean add(Object o)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		addCopies(o, 1);
		return true;
	}

	/**
	 * Removes one copy of the object.
	 * @return true when the bag held it.
	 */
	public boolean remove(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		Integer count = (Integer)counts.get(o);
		if(count == null)
			return false;
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		if(count.intValue() == 1)
			counts.remove(o);
		else
			counts.put(o, new Integer(count.intValue() - 1));
		size--;
		modCount++;
		return true;
	}

	/**
	 * Adds one copy of each element of the collection.
	 * @return true when the collection was not empty.
	 */
	public boolean addAll(Collection c)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		for(Iterator iter = c.iterator(); iter.hasNext();)
			addCopies(iter.next(), 1);
		return !c.isEmpty();
	}

	/**
	 * Removes every copy of each element that is in the collection.
	 * @return true when the bag changed.
	 */
	public boolean removeAll(Collection c)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		boolean changed = false;
		for(Iterator iter = c.iterator(); iter.hasNext();) {
			Object o = iter.next();
			Integer count = (Integer)counts.get(o);
			if(count != null) {
				if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
				counts.remove(o);
				size -= count.intValue();
				modCount++;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Keeps only the elements that are in the collection, with all their copies.
	 * @return true when the bag changed.
	 */
	public boolean retainAll(Collection c)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		boolean changed = false;
		for(Iterator iter = counts.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			if(!c.contains(entry.getKey())) {
				if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
				size -= ((Integer)entry.getValue()).intValue();
				iter.remove();
				changed = true;
			}
		}
		if(changed)
			modCount++;
		return changed;
	}

	/**
	 * Removes every element of this bag.
	 */
	public void clear()
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		counts.clear();
		size = 0;
		modCount++;
	}

	/**
	 * Returns a read-only iterator that returns each element as many times as the bag holds it.
	 * It fails with ConcurrentModificationException when the bag changes, or is loaded again,
	 * after it was made.
	 */
	public Iterator iterator()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return new Iterator() {
			private final Iterator entries = counts.entrySet().iterator();
			private final int expectedModCount = modCount;
			private Object current;
			private int copiesLeft = 0;

			public boolean hasNext()
			{
				return copiesLeft > 0 || entries.hasNext();
			}

			public Object next()
			{
				if (ODIObjectState < 0) ObjectStore.fetch(OSHashBag.this);
				if(modCount != expectedModCount)
					throw new ConcurrentModificationException();
				if(copiesLeft == 0) {
					if(!entries.hasNext())
						throw new NoSuchElementException();
					Map.Entry entry = (Map.Entry)entries.next();
					current = entry.getKey();
					copiesLeft = ((Integer)entry.getValue()).intValue();
				}
				copiesLeft--;
				return current;
			}

			public void remove()
			{
				throw new UnsupportedOperationException("The iterator of an OSHashBag is read-only.");
			}
		};
	}

	/**
	 * Returns the elements in a new array, each as many times as the bag holds it.
	 */
	public Object[] toArray()
	{
		return toArray(new Object[0]);
	}

	/**
	 * Returns the elements in the given array when they fit, otherwise in a new array of its
	 * component type. A longer array gets null after the last element.
	 */
	public Object[] toArray(Object[] a)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(a.length < size)
			a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
		int i = 0;
		for(Iterator iter = counts.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			for(int n = ((Integer)entry.getValue()).intValue(); n > 0; n--)
				a[i++] = entry.getKey();
		}
		if(a.length > size)
			a[size] = null;
		return a;
	}
}
