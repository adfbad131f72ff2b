package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A persistent map meant for a few entries, such as the attribute values of a jdd Entity. It
 * accepts null keys and null values.
 * <p>
 * In memory the entries are kept in two transient parallel arrays and found by linear search with
 * equals, so loading the map never calls hashCode on its keys, which for persistent keys would
 * fetch each of them. When the arrays are full, grow enlarges them and puts the entries back
 * through put, which a subclass may override. The entries are stored as two parallel arrays, keys
 * and values, which flushContents builds from the in-memory arrays and initializeContents turns
 * back into them.
 * <p>
 * The views returned by keySet, values and entrySet are live but read-only, so that every change
 * goes through the methods that mark the map dirty. equals and hashCode are those of Object, as
 * for other persistent objects.
 */
public class OSSmallMap implements Map, IPersistent, IPersistentHooks
{
	/**
	 * Field numbers 1 and 2 in initializeContents and flushContents are resolved against this
	 * class info. A subclass numbers its own fields after these two.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSSmallMap"));

	/**
	 * The capacity of a new map, and the least capacity after grow.
	 */
	private static final int DEFAULT_CAPACITY = 4;

	/**
	 * The entries in memory: keyTable[i] maps to valueTable[i], for i below count. Rebuilt by
	 * initializeContents after each load.
	 */
	private transient Object[] keyTable;
	private transient Object[] valueTable;
	private transient int count;

	/**
	 * Counts the changes that add or remove entries, so that an iterator over a view can tell
	 * that the map changed under it.
	 */
	private transient int modCount;

	/**
	 * The stored keys: keys[i] maps to values[i]. Only flushContents and initializeContents use
	 * the two arrays, and flushContents replaces them at each flush.
	 */
	private Object[] keys;
	/**
	 * The stored values, parallel to keys.
	 */
	private Object[] values;

	transient ObjectReference ODIref;

	/**
	 * Required of all IPersistent objects. Users should not set it.
	 */
	public transient byte ODIObjectState;

	/**
	 * Creates an empty map.
	 */
	public OSSmallMap()
	{
		keyTable = new Object[DEFAULT_CAPACITY];
		valueTable = new Object[DEFAULT_CAPACITY];
	}

	/**
	 * Creates a transient map holding the entries of the given map, in the order of its entrySet.
	 */
	public OSSmallMap(Map m)
	{
		int n = Math.max(m.size(), DEFAULT_CAPACITY);
		keyTable = new Object[n];
		valueTable = new Object[n];
		for(Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Used when the persistence layer instantiates the map. The entries are filled later by
	 * initializeContents; until then the map is empty, so that a map made this way outside the
	 * persistence layer is usable.
	 */
	public OSSmallMap(ClassInfo ci)
	{
		keyTable = new Object[DEFAULT_CAPACITY];
		valueTable = new Object[DEFAULT_CAPACITY];
	}

	/**
	 * Reads the two arrays and rebuilds the in-memory arrays from them.
	 */
	public void initializeContents(GenericObject source)
	{
		keys = (Object[])source.getClassField(1, classInfo);
		values = (Object[])source.getClassField(2, classInfo);
		count = 0;
		modCount++;
		if(keys == null || values == null) {
			keyTable = new Object[DEFAULT_CAPACITY];
			valueTable = new Object[DEFAULT_CAPACITY];
			return;
		}
		ObjectStore.fetch(keys);
		ObjectStore.fetch(values);
		int n = Math.min(keys.length, values.length);
		keyTable = new Object[Math.max(n, DEFAULT_CAPACITY)];
		valueTable = new Object[keyTable.length];
		System.arraycopy(keys, 0, keyTable, 0, n);
		System.arraycopy(values, 0, valueTable, 0, n);
		count = n;
	}

	/**
	 * Stores the entries in new arrays. The old arrays, when persistent, are destroyed first so
	 * that nothing is left behind in the database.
	 */
	public void flushContents(GenericObject dest)
	{
		destroyStoredArrays();
		keys = new Object[count];
		values = new Object[count];
		System.arraycopy(keyTable, 0, keys, 0, count);
		System.arraycopy(valueTable, 0, values, 0, count);
		dest.setClassField(1, keys, classInfo);
		dest.setClassField(2, values, classInfo);
	}

	/**
	 * Empties the map and forgets the stored arrays.
	 */
	public void clearContents()
	{
		keys = null;
		values = null;
		keyTable = new Object[DEFAULT_CAPACITY];
		valueTable = new Object[DEFAULT_CAPACITY];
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
	 * Destroys the stored arrays along with the map, since nothing else refers to them.
	 */
	public void preDestroyPersistent()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		destroyStoredArrays();
		keys = null;
		values = null;
	}

	public void postInitializeContents()
	{}

	public void preFlushContents()
	{}

	public void preClearContents()
	{}

	private void destroyStoredArrays()
	{
		if(keys != null && ObjectStore.isPersistent(keys))
			ObjectStore.destroy(keys);
		if(values != null && ObjectStore.isPersistent(values))
			ObjectStore.destroy(values);
	}

	/**
	 * Returns the index of the key in the in-memory arrays, or -1 when it has no entry.
	 */
	private int indexOfKey(Object key)
	{
		for(int i = 0; i < count; i++) {
			if(key == null ? keyTable[i] == null : key.equals(keyTable[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Enlarges the in-memory arrays and puts the entries back through put. A subclass whose put
	 * does more than store the entry lets it through to this class while it grows.
	 */
	protected void grow()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		Object[] oldKeys = keyTable;
		Object[] oldValues = valueTable;
		int n = count;
		keyTable = new Object[Math.max(2 * oldKeys.length, DEFAULT_CAPACITY)];
		valueTable = new Object[keyTable.length];
		count = 0;
		modCount++;
		for(int i = 0; i < n; i++)
			put(oldKeys[i], oldValues[i]);
	}

	/**
	 * Returns the number of entries in this map.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return count;
	}

	/**
	 * Tests if this map has no entries.
	 */
	public boolean isEmpty()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return count == 0;
	}

	/**
	 * Tests if the key has an entry in this map, whatever its value.
	 */
	public boolean containsKey(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return indexOfKey(key) >= 0;
	}

	/**
	 * Tests if some key maps to the value in this map.
	 */
	public boolean containsValue(Object value)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		for(int i = 0; i < count; i++) {
			if(value == null ? valueTable[i] == null : value.equals(valueTable[i]))
				return true;
		}
		return false;
	}

	/**
	 * Returns the value of the key, or null when the key has no entry.
	 */
	public Object get(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		int i = indexOfKey(key);
		return i < 0 ? null : valueTable[i];
	}

	/**
	 * Maps the key to the value. A new entry goes after the others; when the arrays are full,
	 * grow makes room first.
	 * @return the previous value of the key, or null when it had none.
	 */
	public Object put(Object key, Object value)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		int i = indexOfKey(key);
		if(i >= 0) {
			Object old = valueTable[i];
			valueTable[i] = value;
			return old;
		}
		if(count == keyTable.length)
			grow();
		keyTable[count] = key;
		valueTable[count] = value;
		count++;
		modCount++;
		return null;
	}

	/**
	 * Removes the entry of the key. The entries after it move down, so they keep their order.
	 * @return the value of the removed entry, or null when the key had none.
	 */
	public Object remove(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		int i = indexOfKey(key);
		if(i < 0)
			return null;
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		Object old = valueTable[i];
		int moved = count - i - 1;
		System.arraycopy(keyTable, i + 1, keyTable, i, moved);
		System.arraycopy(valueTable, i + 1, valueTable, i, moved);
		count--;
		// Drop the references left in the freed slot.
		keyTable[count] = null;
		valueTable[count] = null;
		modCount++;
		return old;
	}

	/**
	 * Copies every entry of the map into this map, through put.
	 */
	public void putAll(Map m)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		for(Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Removes every entry of this map, last first, through remove, so that a subclass which keeps
	 * other objects in step with its entries sees each removal.
	 */
	public void clear()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		Object[] removed = new Object[count];
		System.arraycopy(keyTable, 0, removed, 0, count);
		for(int i = removed.length - 1; i >= 0; i--)
			remove(removed[i]);
	}

	/**
	 * Returns a live, read-only view of the keys.
	 */
	public Set keySet()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return new ViewSet(KEYS);
	}

	/**
	 * Returns a live, read-only view of the values.
	 */
	public Collection values()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return new ValueCollection();
	}

	/**
	 * Returns a live, read-only view of the entries, as Map.Entry objects. An entry holds the key
	 * and value it had when the iterator returned it.
	 */
	public Set entrySet()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return new ViewSet(ENTRIES);
	}

	/**
	 * Selectors of what a view iterator returns.
	 */
	private static final int KEYS = 0;
	private static final int VALUES = 1;
	private static final int ENTRIES = 2;

	/**
	 * The key set or entry set. Its contains and equals come from AbstractSet, which compares
	 * entries as Map.Entry does.
	 */
	private class ViewSet extends AbstractSet
	{
		private final int viewWhat;

		ViewSet(int viewWhat)
		{
			this.viewWhat = viewWhat;
		}

		public int size()
		{
			return OSSmallMap.this.size();
		}

		public Iterator iterator()
		{
			return new ViewIterator(viewWhat);
		}
	}

	private class ValueCollection extends AbstractCollection
	{
		public int size()
		{
			return OSSmallMap.this.size();
		}

		public Iterator iterator()
		{
			return new ViewIterator(VALUES);
		}
	}

	/**
	 * Walks the in-memory arrays in order. It fails with ConcurrentModificationException when an
	 * entry is added or removed, or the map is loaded again, after it was made.
	 */
	private class ViewIterator implements Iterator
	{
		private final int viewWhat;
		private int next = 0;
		private final int expectedModCount;

		ViewIterator(int viewWhat)
		{
			if (ODIObjectState < 0) ObjectStore.fetch(OSSmallMap.this);
			this.viewWhat = viewWhat;
			expectedModCount = modCount;
		}

		public boolean hasNext()
		{
			return next < count;
		}

		public Object next()
		{
			if (ODIObjectState < 0) ObjectStore.fetch(OSSmallMap.this);
			if(modCount != expectedModCount)
				throw new ConcurrentModificationException();
			if(next >= count)
				throw new NoSuchElementException();
			int i = next++;
			switch(viewWhat) {
				case KEYS:
					return keyTable[i];
				case VALUES:
					return valueTable[i];
				default:
					return new AbstractMap.SimpleImmutableEntry(keyTable[i], valueTable[i]);
			}
		}

		public void remove()
		{
			throw new UnsupportedOperationException("The views of an OSSmallMap are read-only.");
		}
	}
}
