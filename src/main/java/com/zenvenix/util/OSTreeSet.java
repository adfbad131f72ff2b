package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A persistent set whose elements can also be found through indexes. It does not accept null.
 * <p>
 * Order: a set made with a primary index path iterates in the order of the primary keys, as the
 * primary index orders them; elements with equal keys come in the order they were added, and
 * elements the path cannot key (not of the element class, or meeting null on the way) come after
 * all keyed ones. A set without a primary index iterates in the order its elements were added.
 * The position of an element is chosen when it is added: like the indexes, it does not follow a
 * later change of the element's key unless the element is removed and added again.
 * <p>
 * Each index, the primary one included, is a BTreeIndex keyed by a Path over an element class.
 * add and remove keep every index up to date; addToIndex and removeFromIndex change the indexes
 * alone, for elements that are members in some other way (a jdd Extent's entities) or whose key
 * changed. An index is made persistent where it is created: a set that is not persistent yet
 * can only take an index with an explicit placement.
 * <p>
 * In memory the elements are kept in a transient list in iteration order, and equal elements are
 * found through a transient hash map that is built only when a membership test first needs it,
 * so that iterating a loaded set does not call hashCode on its elements. The elements are stored
 * as one array, elements, which flushContents builds from the list and initializeContents turns
 * back into it.
 * <p>
 * The iterator is read-only, so that every change goes through the methods that mark the set
 * dirty and keep the indexes. equals and hashCode are those of Object, as for other persistent
 * objects.
 */
public class OSTreeSet implements Set, IndexedCollection, IPersistent, IPersistentHooks
{
	/**
	 * Field numbers 1 to 5 in initializeContents and flushContents are resolved against this
	 * class info. A subclass numbers its own fields after it.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet"));

	/**
	 * Stands for the key of an element that an index's path cannot key.
	 */
	private static final Object NO_KEY = new Object();

	/**
	 * The stored elements, in iteration order. Only flushContents and initializeContents use the
	 * array, and flushContents replaces it at each flush.
	 */
	private Object[] elements;
	/**
	 * The primary index, or null when the set has none.
	 */
	private BTreeIndex primaryIndex;
	/**
	 * The name of the element class of the primary index.
	 */
	private String primaryClassName;
	/**
	 * The other indexes, and the names of their element classes at the same positions. Both
	 * arrays are replaced whenever an index is added or dropped.
	 */
	private Object[] indexes;
	private Object[] indexClassNames;

	/**
	 * The elements in iteration order. Rebuilt by initializeContents after each load.
	 */
	private transient ArrayList list;
	/**
	 * Maps each element to itself, so that the stored element equal to a given object can be
	 * found. Null until a membership test needs it.
	 */
	private transient HashMap members;
	/**
	 * Counts the changes, so that an iterator can tell that the set changed under it.
	 */
	private transient int modCount;

	transient ObjectReference ODIref;

	/**
	 * Required of all IPersistent objects. Users should not set it.
	 */
	public transient byte ODIObjectState;

	/**
	 * Used when the persistence layer instantiates the set. The elements are filled later by
	 * initializeContents; until then the set is empty and has no index, so that a set made this
	 * way outside the persistence layer is usable.
	 */
	public OSTreeSet(ClassInfo ci)
	{
		list = new ArrayList();
	}

	/**
	 * Creates an empty set without a primary index, made persistent at placement at once.
	 */
	public OSTreeSet(Placement placement)
	{
		this(placement, null, null);
	}

	/**
	 * Creates an empty set made persistent at placement at once, with a primary index on
	 * primaryIndexPath over the elements of elementClass, placed there too. The primary index
	 * allows equal keys. A null path gives a set without a primary index, as the descriptor from
	 * getPrimaryIndexDescriptor of such a set says.
	 * @throws IndexException if the path names no field or public method of the class.
	 */
	public OSTreeSet(Placement placement, Class elementClass, String primaryIndexPath)
	{
		list = new ArrayList();
		ObjectStore.migrate(this, placement, false);
		if(primaryIndexPath != null) {
			primaryIndex = new BTreeIndex(new Path(elementClass, primaryIndexPath), false, true, placement, false);
			primaryClassName = elementClass.getName();
		}
	}

	/**
	 * Reads the elements and the indexes, and rebuilds the in-memory list.
	 */
	public void initializeContents(GenericObject source)
	{
		elements = (Object[])source.getClassField(1, classInfo);
		primaryIndex = (BTreeIndex)source.getClassField(2, classInfo);
		primaryClassName = source.getStringField(3, classInfo);
		indexes = (Object[])source.getClassField(4, classInfo);
		indexClassNames = (Object[])source.getClassField(5, classInfo);
		ObjectStore.fetch(indexes);
		ObjectStore.fetch(indexClassNames);
		members = null;
		modCount++;
		if(elements == null) {
			list = new ArrayList();
			return;
		}
		ObjectStore.fetch(elements);
		list = new ArrayList(elements.length);
		for(int i = 0; i < elements.length; i++)
			list.add(elements[i]);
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
		dest.setClassField(2, primaryIndex, classInfo);
		dest.setStringField(3, primaryClassName, classInfo);
		dest.setClassField(4, indexes, classInfo);
		dest.setClassField(5, indexClassNames, classInfo);
	}

	/**
	 * Empties the set and forgets the stored fields.
	 */
	public void clearContents()
	{
		elements = null;
		primaryIndex = null;
		primaryClassName = null;
		indexes = null;
		indexClassNames = null;
		list = new ArrayList();
		members = null;
		modCount++;
	}

	/**
	 * The indexes and the stored arrays belong to the set and are destroyed with it; the
	 * elements are not.
	 */
	public void preDestroyPersistent()
	{
		ObjectStore.fetch(this);
		BTreeIndex[] all = allIndexes();
		for(int i = 0; i < all.length; i++)
			ObjectStore.destroy(all[i]);
		Object[][] arrays = { elements, indexes, indexClassNames };
		for(int i = 0; i < arrays.length; i++) {
			if(arrays[i] != null && ObjectStore.isPersistent(arrays[i]))
				ObjectStore.destroy(arrays[i]);
		}
	}

	public void postInitializeContents()
	{}
	public void preFlushContents()
	{}
	public void preClearContents()
	{}

	public ObjectReference ODIgetRef()
	{return ODIref;}
	public void ODIsetRef(ObjectReference ref)
	{ODIref = ref;}
	public byte ODIgetState()
	{return ODIObjectState;}
	public void ODIsetState(byte s)
	{ODIObjectState = s;}

	/* ---------------------------------------------------------------------*/
	/* The set                                                              */
	/* ---------------------------------------------------------------------*/

	/**
	 * Returns the number of elements in this set.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return list.size();
	}

	/**
	 * Tests if this set has no elements.
	 */
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Tests if the object is an element of this set, by equals.
	 */
	public boolean contains(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return o != null && members().containsKey(o);
	}

	/**
	 * Tests if every element of the collection is in this set.
	 */
	public boolean containsAll(Collection c)
	{
		for(Iterator iter = c.iterator(); iter.hasNext();) {
			if(!contains(iter.next()))
				return false;
		}
		return true;
	}

	/**
	 * Adds the object, unless an equal one is already in this set, and puts it into every index
	 * whose path keys it. A transient element put into an index becomes persistent in the
	 * index's cluster.
	 * @return true when the set changed, false when the object was already an element.
	 * @throws DuplicateKeyException when an index without duplicate keys holds another element
	 * under the object's key; the set and its indexes are then left unchanged.
	 */
	public boolean add(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(o == null)
			Utilities.throwNullArgumentException("OSTreeSet", "add", "element");
		if(members().containsKey(o))
			return false;
		putInIndexes(o);
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		list.add(position(o), o);
		members.put(o, o);
		modCount++;
		return true;
	}

	/**
	 * Removes the element equal to the object from this set and from every index.
	 * @return true when the object was an element.
	 */
	public boolean remove(Object o)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(o == null || !members().containsKey(o))
			return false;
		Object stored = members.remove(o);
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		takeFromIndexes(stored);
		// Searched from the end, by identity, so that clear, which removes the last element
		// first, finds each one at once.
		for(int i = list.size() - 1; i >= 0; i--) {
			if(list.get(i) == stored) {
				list.remove(i);
				break;
			}
		}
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
	 * Returns a read-only iterator over the elements, in the order described for the class. It
	 * fails with ConcurrentModificationException when the set changes, or is loaded again, after
	 * it was made.
	 */
	public Iterator iterator()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return new Iterator() {
			private int next = 0;
			private final int expectedModCount = modCount;

			public boolean hasNext()
			{
				return next < list.size();
			}

			public Object next()
			{
				if (ODIObjectState < 0) ObjectStore.fetch(OSTreeSet.this);
				if(modCount != expectedModCount)
					throw new ConcurrentModificationException();
				if(next >= list.size())
					throw new NoSuchElementException();
				return list.get(next++);
			}

			public void remove()
			{
				throw new UnsupportedOperationException("The iterator of an OSTreeSet is read-only.");
			}
		};
	}

	/**
	 * Returns the elements in a new array, in iteration order.
	 */
	public Object[] toArray()
	{
		ArrayList a = new ArrayList();
		for(Iterator iter = iterator(); iter.hasNext();)
			a.add(iter.next());
		return a.toArray();
	}

	/**
	 * Returns the elements in the given array when they fit, otherwise in a new array of its
	 * component type. A longer array gets null after the last element.
	 */
	public Object[] toArray(Object[] a)
	{
		Object[] all = toArray();
		if(a.length < all.length)
			a = (Object[])Array.newInstance(a.getClass().getComponentType(), all.length);
		System.arraycopy(all, 0, a, 0, all.length);
		if(a.length > all.length)
			a[all.length] = null;
		return a;
	}

	/**
	 * The map from each element to itself, built from the list when first needed after a load.
	 */
	private HashMap members()
	{
		if(members == null) {
			members = new HashMap(Math.max(2 * list.size(), 16));
			for(int i = 0; i < list.size(); i++)
				members.put(list.get(i), list.get(i));
		}
		return members;
	}

	/**
	 * The position of a new element in the list: after every element whose primary key is not
	 * greater than its own, or last when there is no primary index or it has no primary key.
	 */
	private int position(Object element)
	{
		int high = list.size();
		if(!hasPrimaryIndex())
			return high;
		byte[] key = primaryKey(element);
		if(key == null)
			return high;
		int low = 0;
		while(low < high) {
			int mid = (low + high) >>> 1;
			byte[] midKey = primaryKey(list.get(mid));
			// Elements without a key are after all keyed ones.
			if(midKey != null && BTreeNode.compareKeys(midKey, 0, midKey.length, key, 0, key.length) <= 0)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	/**
	 * The element's primary key encoded as the primary index encodes it, or null when the path
	 * cannot key the element.
	 */
	private byte[] primaryKey(Object element)
	{
		try
		{
			return primaryIndex.keyToByteArray(primaryIndex.getPath().getKey(element), false);
		}
		catch (ClassCastException e)
		{
			return null;	// element is not of the path's class
		}
		catch (NullPointerException e)
		{
			return null;	// path could not be followed
		}
	}

	/* ---------------------------------------------------------------------*/
	/* The indexes                                                          */
	/* ---------------------------------------------------------------------*/

	/**
	 * True when the set has a primary index.
	 */
	protected boolean hasPrimaryIndex()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return primaryIndex != null;
	}

	/**
	 * Adds an index on path over the elements of elementClass, in the cluster of this set, and
	 * puts the current elements into it. Nothing happens when the set already has an index on
	 * that path over that class.
	 * @param ordered when true, a path whose keys cannot be ordered (persistent objects) is
	 * refused with an IndexException.
	 * @param duplicates whether elements may share a key.
	 * @throws IndexException if the set is not persistent, or the path names no field or public
	 * method of the class.
	 * @throws DuplicateKeyException if duplicates is false and two elements share a key; no index
	 * is added then.
	 */
	public void addIndex(Class elementClass, String path, boolean ordered, boolean duplicates)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(ODIref == null || !ObjectStore.isPersistent(this))
			throw new IndexException("An index is placed in the cluster of its set, and this OSTreeSet is not persistent; give a placement for the index.");
		addIndex(elementClass, path, ordered, duplicates, Cluster.of(this));
	}

	/**
	 * Adds an index on path over the elements of elementClass, at placement, and puts the current
	 * elements, as iterator returns them, into it. Nothing happens when the set already has an
	 * index on that path over that class.
	 * @param ordered when true, a path whose keys cannot be ordered (persistent objects) is
	 * refused with an IndexException.
	 * @param duplicates whether elements may share a key.
	 * @throws IndexException if the path names no field or public method of the class.
	 * @throws DuplicateKeyException if duplicates is false and two elements share a key; no index
	 * is added then.
	 */
	public void addIndex(Class elementClass, String path, boolean ordered, boolean duplicates, Placement placement)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(findIndex(elementClass, path) != null)
			return;
		BTreeIndex index = new BTreeIndex(new Path(elementClass, path), ordered, duplicates, placement, false);
		try
		{
			for(Iterator iter = iterator(); iter.hasNext();)
				putInIndex(index, iter.next());
		}
		catch (RuntimeException e)
		{
			ObjectStore.destroy(index);
			throw e;
		}
		int n = indexes == null ? 0 : indexes.length;
		Object[] newIndexes = new Object[n + 1];
		Object[] newNames = new Object[n + 1];
		if(n > 0) {
			System.arraycopy(indexes, 0, newIndexes, 0, n);
			System.arraycopy(indexClassNames, 0, newNames, 0, n);
		}
		newIndexes[n] = index;
		newNames[n] = elementClass.getName();
		setIndexArrays(newIndexes, newNames);
	}

	/**
	 * Drops the index on path over the elements of elementClass, the primary one included, and
	 * destroys it. A set whose primary index is dropped keeps its current order and adds new
	 * elements last.
	 * @return true when there was such an index.
	 */
	public boolean dropIndex(Class elementClass, String path)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		BTreeIndex index = findIndex(elementClass, path);
		if(index == null)
			return false;
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		if(index == primaryIndex) {
			primaryIndex = null;
			primaryClassName = null;
		} else {
			int n = indexes.length;
			Object[] newIndexes = new Object[n - 1];
			Object[] newNames = new Object[n - 1];
			for(int i = 0, j = 0; i < n; i++) {
				if(indexes[i] != index) {
					newIndexes[j] = indexes[i];
					newNames[j++] = indexClassNames[i];
				}
			}
			setIndexArrays(n == 1 ? null : newIndexes, n == 1 ? null : newNames);
		}
		ObjectStore.destroy(index);
		return true;
	}

	/**
	 * True when the set has an index on path over elementClass or over a superclass of it, which
	 * then keys every element of elementClass; when ordered is true, the index must be ordered.
	 */
	public boolean hasIndex(Class elementClass, String path, boolean ordered)
	{
		BTreeIndex index = getIndex(elementClass, path);
		return index != null && (!ordered || index.ordered());
	}

	/**
	 * Returns the index on path over elementClass or over a superclass of it, which a query over
	 * elements of elementClass can use, or null when the set has none.
	 */
	public BTreeIndex getIndex(Class elementClass, String path)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		BTreeIndex[] all = allIndexes();
		for(int i = 0; i < all.length; i++) {
			if(all[i].getPath().getPathString().equals(path) && indexClass(all[i]).isAssignableFrom(elementClass))
				return all[i];
		}
		return null;
	}

	/**
	 * Puts the element into every index whose path keys it, without making it an element of the
	 * set. An index that holds the element already is left as it is.
	 * @throws DuplicateKeyException when an index without duplicate keys holds another element
	 * under the element's key; the indexes are then left unchanged.
	 */
	public void addToIndex(Object element)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(element == null)
			Utilities.throwNullArgumentException("OSTreeSet", "addToIndex", "element");
		putInIndexes(element);
	}

	/**
	 * Takes the element out of every index that holds it under its current key, without removing
	 * it from the set. With addToIndex, this is how the indexes follow a change of an element's
	 * key: take it out before the change, put it back after.
	 */
	public void removeFromIndex(Object element)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(element != null)
			takeFromIndexes(element);
	}

	/**
	 * Returns the descriptors of all the indexes, the primary one first; empty when there are
	 * none.
	 */
	public IndexDescriptorSet getIndexes()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		IndexDescriptorSet set = new IndexDescriptorSet();
		if(hasPrimaryIndex())
			set.add(getPrimaryIndexDescriptor());
		IndexDescriptorSet secondary = getSecondaryIndexDescriptors();
		if(secondary != null)
			set.addAll(secondary);
		return set;
	}

	/**
	 * Returns the descriptor of the primary index. It is never null: for a set without a primary
	 * index its element class and path are null, which the three-argument constructor takes as no
	 * primary index, so that a copy of the set made from the descriptor has none either.
	 */
	public IndexDescriptor getPrimaryIndexDescriptor()
	{
		if(!hasPrimaryIndex())
			return new IndexDescriptor(null, null, false, false);
		return describe(primaryIndex);
	}

	/**
	 * Returns the descriptors of the indexes other than the primary one, or null when there are
	 * none.
	 */
	public IndexDescriptorSet getSecondaryIndexDescriptors()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(indexes == null)
			return null;
		IndexDescriptorSet set = new IndexDescriptorSet();
		for(int i = 0; i < indexes.length; i++)
			set.add(describe((BTreeIndex)indexes[i]));
		return set;
	}

	private IndexDescriptor describe(BTreeIndex index)
	{
		return new IndexDescriptor(indexClass(index), index.getPath().getPathString(), index.ordered(), index.duplicates());
	}

	/**
	 * The primary index, if any, followed by the others.
	 */
	private BTreeIndex[] allIndexes()
	{
		int n = indexes == null ? 0 : indexes.length;
		int first = primaryIndex == null ? 0 : 1;
		BTreeIndex[] all = new BTreeIndex[first + n];
		if(first == 1)
			all[0] = primaryIndex;
		for(int i = 0; i < n; i++)
			all[first + i] = (BTreeIndex)indexes[i];
		return all;
	}

	/**
	 * The index on exactly this path over exactly this class, or null.
	 */
	private BTreeIndex findIndex(Class elementClass, String path)
	{
		BTreeIndex[] all = allIndexes();
		for(int i = 0; i < all.length; i++) {
			if(all[i].getPath().getPathString().equals(path) && indexClass(all[i]) == elementClass)
				return all[i];
		}
		return null;
	}

	/**
	 * The element class of one of this set's indexes.
	 */
	private Class indexClass(BTreeIndex index)
	{
		String name = primaryClassName;
		if(index != primaryIndex) {
			for(int i = 0; i < indexes.length; i++) {
				if(indexes[i] == index)
					name = (String)indexClassNames[i];
			}
		}
		try
		{
			return Utilities.findClass(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new IndexException("Element class " + name + " of an index not found");
		}
	}

	/**
	 * Replaces the arrays of the secondary indexes. The old arrays, when persistent, are
	 * destroyed.
	 */
	private void setIndexArrays(Object[] newIndexes, Object[] newNames)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		if(indexes != null && ObjectStore.isPersistent(indexes))
			ObjectStore.destroy(indexes);
		if(indexClassNames != null && ObjectStore.isPersistent(indexClassNames))
			ObjectStore.destroy(indexClassNames);
		indexes = newIndexes;
		indexClassNames = newNames;
	}

	/**
	 * Puts the element into every index. An index without duplicate keys that holds another
	 * element under the element's key is found before any index changes, so that a refused
	 * element is not made persistent; should an index still refuse it, the element is taken out
	 * again of those it went into.
	 */
	private void putInIndexes(Object element)
	{
		BTreeIndex[] all = allIndexes();
		for(int i = 0; i < all.length; i++) {
			if(!all[i].duplicates()) {
				Object key = keyOf(all[i], element);
				Object other = key == NO_KEY ? null : all[i].get(key);
				if(other != null && other != element)
					throw new DuplicateKeyException("Duplicate key " + key + " on index path " + all[i].getPath().getPathString());
			}
		}
		boolean[] added = new boolean[all.length];
		int i = 0;
		try
		{
			for(; i < all.length; i++)
				added[i] = putInIndex(all[i], element);
		}
		catch (RuntimeException e)
		{
			while(--i >= 0) {
				if(added[i])
					all[i].remove(element);
			}
			throw e;
		}
	}

	/**
	 * Puts the element into the index under the key its path gives.
	 * @return false when the path does not key the element, or the index holds it already.
	 */
	private static boolean putInIndex(BTreeIndex index, Object element)
	{
		Object key = keyOf(index, element);
		if(key == NO_KEY || index.contains(element))
			return false;
		index.put(key, element);
		return true;
	}

	/**
	 * The key of the element in the index, or NO_KEY when the index's path does not key it. A
	 * null String or persistent object is a key the index encodes; a null number, boolean, char
	 * or byte array is not.
	 */
	private static Object keyOf(BTreeIndex index, Object element)
	{
		try
		{
			Object key = index.getPath().getKey(element);
			if(key == null && index.getKeyType() != 7 && !MapKeys.isReferenceType(index.getKeyType()))
				return NO_KEY;
			return key;
		}
		catch (ClassCastException e)
		{
			return NO_KEY;	// element is not of the path's class
		}
		catch (NullPointerException e)
		{
			return NO_KEY;	// path could not be followed
		}
	}

	/**
	 * Takes the element out of every index that holds it under its current key.
	 */
	private void takeFromIndexes(Object element)
	{
		BTreeIndex[] all = allIndexes();
		for(int i = 0; i < all.length; i++) {
			try
			{
				all[i].remove(element);
			}
			catch (NoSuchElementException e)
			{
				// not in this index: not keyed by its path
			}
		}
	}
}
