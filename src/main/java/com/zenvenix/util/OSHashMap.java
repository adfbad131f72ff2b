package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A persistent hash map. Like java.util.HashMap it accepts a null key and null values.
 * <p>
 * In memory the entries are kept in a transient java.util.HashMap. They are stored as two
 * parallel arrays, keys and values, which flushContents builds from the in-memory map and
 * initializeContents turns back into it.
 * <p>
 * The views returned by keySet, values and entrySet are read-only, so that every change goes
 * through the methods that mark the map dirty. equals and hashCode are those of Object, as for
 * other persistent objects.
 */
public class OSHashMap implements Map, IPersistent
{
	/**
	 * Field numbers 1 and 2 in initializeContents and flushContents are resolved against this
	 * class info.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashMap"));

	/**
	 * The entries. Replaced by initializeContents after each load.
	 */
	private transient HashMap map;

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
	public OSHashMap()
	{
		map = new HashMap();
	}

	/**
	 * Used when the persistence layer instantiates the map. The entries are filled later by
	 * initializeContents; until then the map is empty, so that a map made this way outside the
	 * persistence layer is usable.
	 */
	public OSHashMap(ClassInfo ci)
	{
		map = new HashMap();
	}

	/**
	 * Reads the two arrays and rebuilds the in-memory map from them.
	 */
	public void initializeContents(GenericObject source)
	{
		keys = (Object[])source.getClassField(1, classInfo);
		values = (Object[])source.getClassField(2, classInfo);
		if(keys == null || values == null) {
			map = new HashMap();
			return;
		}
		ObjectStore.fetch(keys);
		ObjectStore.fetch(values);
		int n = Math.min(keys.length, values.length);
		map = new HashMap(Math.max(2 * n, 16));
		for(int i = 0; i < n; i++)
			map.put(keys[i], values[i]);
	}

	/**
	 * Stores the entries in new arrays. The old arrays, when persistent, are destroyed first so
	 * that nothing is left behind in the database.
	 */
	public void flushContents(GenericObject dest)
	{
		if(keys != null && ObjectStore.isPersistent(keys))
			ObjectStore.destroy(keys);
		if(values != null && ObjectStore.isPersistent(values))
			ObjectStore.destroy(values);

		int n = map.size();
		keys = new Object[n];
		values = new Object[n];
		int i = 0;
		for(Iterator iter = map.entrySet().iterator(); iter.hasNext(); i++) {
			Map.Entry entry = (Map.Entry)iter.next();
			keys[i] = entry.getKey();
			values[i] = entry.getValue();
		}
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
		map = new HashMap();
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
	 * Returns the number of entries in this map.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return map.size();
	}

	/**
	 * Tests if this map has no entries.
	 */
	public boolean isEmpty()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return map.isEmpty();
	}

	/**
	 * Tests if the key has an entry in this map, whatever its value.
	 */
	public boolean containsKey(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return map.containsKey(key);
	}

	/**
	 * Tests if some key maps to the value in this map.
	 */
	public boolean containsValue(Object value)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return map.containsValue(value);
	}

	/**
	 * Returns the value of the key, or null when the key has no entry.
	 */
	public Object get(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return map.get(key);
	}

	/**
	 * Maps the key to the value.
	 * @return the previous value of the key, or null when it had none.
	 */
	public Object put(Object key, Object value)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return map.put(key, value);
	}

	/**
	 * Removes the entry of the key.
	 * @return the value of the removed entry, or null when the key had none.
	 */
	public Object remove(Object key)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return map.remove(key);
	}

	/**
	 * Copies every entry of the map into this map.
	 */
	public void putAll(Map m)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		map.putAll(m);
	}

	/**
	 * Removes every entry of this map.
	 */
	public void clear()
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		map.clear();
	}

	/**
	 * Returns a read-only view of the keys.
	 */
	public Set keySet()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableSet(map.keySet());
	}

	/**
	 * Returns a read-only view of the values.
	 */
	public Collection values()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableCollection(map.values());
	}

	/**
	 * Returns a read-only view of the entries, as Map.Entry objects.
	 */
	public Set entrySet()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableMap(map).entrySet();
	}
}
