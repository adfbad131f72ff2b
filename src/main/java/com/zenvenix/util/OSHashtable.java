package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A persistent hashtable. Like java.util.Hashtable it is both a dictionary (an OSDictionary) and
 * a Map, and it accepts neither null keys nor null values.
 * <p>
 * In memory the entries are kept in a transient java.util.Hashtable. They are stored as two
 * parallel arrays, keys and values, which flushContents builds from the in-memory table and
 * initializeContents turns back into it.
 * <p>
 * The views returned by keySet, values and entrySet are read-only, so that every change goes
 * through the methods that mark the table dirty. equals and hashCode are those of Object, as
 * for other persistent objects; a table may hold itself as a value.
 */
public class OSHashtable extends OSDictionary implements Map, Cloneable, IPersistent
{
	/**
	 * Field numbers 1 and 2 in initializeContents and flushContents are resolved against this
	 * class info.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtable"));

	/**
	 * The entries. Null while the table is hollow; initializeContents rebuilds it after each load.
	 */
	private transient Hashtable table;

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
	 * Creates an empty table with the default initial capacity.
	 */
	public OSHashtable()
	{
		table = new Hashtable();
	}

	/**
	 * Creates an empty table with the given initial capacity.
	 * @param initialCapacity the initial capacity of the in-memory table.
	 */
	public OSHashtable(int initialCapacity)
	{
		table = new Hashtable(initialCapacity);
	}

	/**
	 * Used when the persistence layer instantiates the table. The entries are filled later by
	 * initializeContents; until then the table is empty, so that a table made this way outside
	 * the persistence layer is usable.
	 */
	public OSHashtable(ClassInfo ci)
	{
		table = new Hashtable();
	}

	/**
	 * Reads the two arrays and rebuilds the in-memory table from them.
	 */
	public void initializeContents(GenericObject source)
	{
		keys = (Object[])source.getClassField(1, classInfo);
		values = (Object[])source.getClassField(2, classInfo);
		if(keys == null || values == null) {
			table = new Hashtable();
			return;
		}
		ObjectStore.fetch(keys);
		ObjectStore.fetch(values);
		int n = Math.min(keys.length, values.length);
		table = new Hashtable(Math.max(2 * n, 11));
		for(int i = 0; i < n; i++) {
			// A Hashtable holds no nulls, so an element that does not come back is skipped.
			if(keys[i] != null && values[i] != null)
				table.put(keys[i], values[i]);
		}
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

		int n = table.size();
		keys = new Object[n];
		values = new Object[n];
		int i = 0;
		for(Iterator iter = table.entrySet().iterator(); iter.hasNext(); i++) {
			Map.Entry entry = (Map.Entry)iter.next();
			keys[i] = entry.getKey();
			values[i] = entry.getValue();
		}
		dest.setClassField(1, keys, classInfo);
		dest.setClassField(2, values, classInfo);
	}

	public void clearContents()
	{
		keys = null;
		values = null;
		table = null;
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
	 * Returns the number of entries in this table.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return table.size();
	}

	/**
	 * Tests if this table has no entries.
	 */
	public boolean isEmpty()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return table.isEmpty();
	}

	/**
	 * Returns an enumeration of the keys in this table.
	 */
	public Enumeration keys()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return table.keys();
	}

	/**
	 * Returns an enumeration of the values in this table.
	 */
	public Enumeration elements()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return table.elements();
	}

	/**
	 * Tests if the key has an entry in this table, whatever its value.
	 */
	public boolean containsKey(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return table.containsKey(key);
	}

	/**
	 * Tests if the key has an entry in this table.
	 * @param key the key to search for.
	 * @param includeDestroyed when true, an entry whose value was destroyed counts as present;
	 * when false, it does not.
	 */
	public boolean containsKey(Object key, boolean includeDestroyed)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		Object value = table.get(key);
		if(value == null)
			return false;
		return includeDestroyed || !ObjectManager.isDestroyed(value);
	}

	/**
	 * Tests if some key maps to the value in this table.
	 */
	public boolean containsValue(Object value)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return table.containsValue(value);
	}

	/**
	 * Returns the value of the key, or null when the key has no entry.
	 */
	public Object get(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return table.get(key);
	}

	/**
	 * Returns the value of the key.
	 * @param key the key to search for.
	 * @param checkDestroyed when true, a value that was destroyed is reported as null, so null
	 * means either no entry or a destroyed value; containsKey(key, true) tells the two apart.
	 * When false, this is get(key).
	 */
	public Object get(Object key, boolean checkDestroyed)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		Object value = table.get(key);
		if(value != null && checkDestroyed && ObjectManager.isDestroyed(value))
			return null;
		return value;
	}

	/**
	 * Returns the key object stored in this table that equals the given key. For a persistent
	 * table it is the persistent key, which a caller may destroy after removing the entry.
	 * @param key the key to search for.
	 * @param includeDestroyed when true, the key of an entry whose value was destroyed is
	 * returned too; when false, null is returned for it.
	 * @return the stored key, or null when there is no such entry.
	 */
	public Object getKey(Object key, boolean includeDestroyed)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		Object value = table.get(key);
		if(value == null || (!includeDestroyed && ObjectManager.isDestroyed(value)))
			return null;
		// Hashtable does not hand out its key objects, so the stored one is found by comparison,
		// the way Hashtable compares keys.
		for(Enumeration e = table.keys(); e.hasMoreElements();) {
			Object storedKey = e.nextElement();
			if(storedKey.equals(key))
				return storedKey;
		}
		return null;
	}

	/**
	 * Maps the key to the value. When the key already has an entry, the stored key object is
	 * kept and only the value is replaced.
	 * @return the previous value of the key, or null when it had none.
	 */
	public Object put(Object key, Object value)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return table.put(key, value);
	}

	/**
	 * Removes the entry of the key.
	 * @return the value of the removed entry, or null when the key had none.
	 */
	public Object remove(Object key)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		return table.remove(key);
	}

	/**
	 * Copies every entry of the map into this table.
	 */
	public void putAll(Map m)
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		table.putAll(m);
	}

	/**
	 * Removes every entry of this table.
	 */
	public void clear()
	{
		if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
		table.clear();
	}

	/**
	 * Returns a read-only view of the keys.
	 */
	public Set keySet()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableSet(table.keySet());
	}

	/**
	 * Returns a read-only view of the values.
	 */
	public Collection values()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableCollection(table.values());
	}

	/**
	 * Returns a read-only view of the entries, as Map.Entry objects.
	 */
	public Set entrySet()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return Collections.unmodifiableMap(table).entrySet();
	}

	/**
	 * Returns a transient shallow copy: a new table with the same key and value objects, which
	 * is not persistent and shares no stored arrays with this one.
	 */
	public synchronized Object clone()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		OSHashtable copy;
		try
		{
			copy = (OSHashtable)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen: this class is Cloneable.
			throw new InternalError(e.getMessage());
		}
		copy.table = (Hashtable)table.clone();
		copy.keys = null;
		copy.values = null;
		copy.ODIref = null;
		copy.ODIObjectState = 0;
		return copy;
	}
}
