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

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * A persistent map sorted by its keys. Each subclass takes keys of one class and encodes them
 * with MapKeys into byte arrays that sort in the order of the keys; the entries are kept in a
 * BTree under those byte arrays, so that the map iterates in key order. It accepts null values
 * but not null keys.
 * <p>
 * A leaf of the tree refers to its value, so a value that is a persistent object, a String, a
 * Long or a Double is stored as it is, and becomes persistent in the tree's cluster if it is not
 * yet. Any other value (null, an Integer, a Float, a Boolean, an array...) is stored in a
 * one-element array that belongs to the map and is destroyed when the entry goes.
 * <p>
 * A map made with the placement constructor has its tree at once. A map made with the ClassInfo
 * constructor outside the persistence layer keeps its entries in memory, sorted the same way,
 * until it is first stored; flushContents then moves them into a new tree in the map's cluster.
 * <p>
 * The views returned by keySet, values and entrySet are read-only, so that every change goes
 * through the map. equals and hashCode are those of Object, as for other persistent objects.
 */
public abstract class OSTreeMap implements Map, IPersistent, IPersistentHooks
{
	/**
	 * Field number 1 in initializeContents and flushContents is resolved against this class info.
	 */
	private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMap"));

	/**
	 * Orders encoded keys as the tree does: unsigned bytes, a shorter key padded with zeros.
	 */
	private static final Comparator KEY_ORDER = new Comparator() {
		public int compare(Object a, Object b)
		{
			byte[] x = (byte[])a, y = (byte[])b;
			return BTreeNode.compareKeys(x, 0, x.length, y, 0, y.length);
		}
	};

	/**
	 * The entries: encoded key to stored value. Null while the map has not been stored.
	 */
	private BTree tree;

	/**
	 * The entries of a map not stored yet: encoded key to value, as given.
	 */
	private transient TreeMap pending;

	transient ObjectReference ODIref;

	/**
	 * Required of all IPersistent objects. Users should not set it.
	 */
	public transient byte ODIObjectState;

	/**
	 * Used when the persistence layer instantiates the map. The tree is filled in later by
	 * initializeContents; until then the map is an empty one in memory, so that a map made this
	 * way outside the persistence layer is usable.
	 */
	protected OSTreeMap(ClassInfo ci)
	{
		pending = new TreeMap(KEY_ORDER);
	}

	/**
	 * Creates an empty map made persistent at placement at once, with its tree there.
	 */
	protected OSTreeMap(Placement placement)
	{
		ObjectStore.migrate(this, placement, false);
		tree = newTree(placement);
	}

	/**
	 * The encoded form of a key.
	 * @throws ClassCastException if the key is not of the map's key class.
	 */
	abstract byte[] keyToBytes(Object key);

	/**
	 * The key that an encoded key stands for.
	 */
	abstract Object bytesToKey(byte[] bytes);

	/**
	 * The size of an encoded key, as MapKeys.keySize gives it for the key class.
	 */
	abstract int keySize();

	/**
	 * True when all encoded keys have the size keySize.
	 */
	abstract boolean fixedSizeKeys();

	private BTree newTree(Placement placement)
	{
		return BTree.create(placement, keySize(), fixedSizeKeys() ? BTree.FIXED_SIZE_KEYS : 0);
	}

	public void initializeContents(GenericObject source)
	{
		tree = (BTree)source.getClassField(1, classInfo);
		pending = tree == null ? new TreeMap(KEY_ORDER) : null;
	}

	/**
	 * Stores the tree; a map stored for the first time gets its tree here, in its own cluster,
	 * with the entries it held in memory.
	 */
	public void flushContents(GenericObject dest)
	{
		if(tree == null) {
			BTree newTree = newTree(Cluster.of(this));
			for(Iterator iter = pending.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				newTree.insertKnownNewValue((byte[])entry.getKey(), toStored(entry.getValue()));
			}
			tree = newTree;
			pending = null;
		}
		dest.setClassField(1, tree, classInfo);
	}

	public void clearContents()
	{
		tree = null;
		pending = new TreeMap(KEY_ORDER);
	}

	/**
	 * The tree and the value holders belong to the map and are destroyed with it; the keys and
	 * values are not.
	 */
	public void preDestroyPersistent()
	{
		ObjectStore.fetch(this);
		if(tree != null) {
			discardHolders();
			ObjectStore.destroy(tree);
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
	/* Stored values                                                        */
	/* ---------------------------------------------------------------------*/

	/**
	 * The value as the tree holds it: itself when a leaf can refer to it, otherwise in a
	 * one-element array.
	 */
	private static Object toStored(Object value)
	{
		if(value instanceof IPersistent || value instanceof String || value instanceof Long || value instanceof Double)
			return value;
		return new Object[] { value };
	}

	/**
	 * The value that a value from the tree stands for.
	 */
	private static Object fromStored(Object stored)
	{
		if(!(stored instanceof Object[]))
			return stored;
		ObjectStore.fetch(stored);
		return ((Object[])stored)[0];
	}

	/**
	 * Destroys a value holder that left the tree.
	 */
	private static void discard(Object stored)
	{
		if(stored instanceof Object[] && ObjectStore.isPersistent(stored))
			ObjectStore.destroy(stored);
	}

	private void discardHolders()
	{
		for(BTreeIterator iter = tree.iterator(); iter.hasNext();)
			discard(iter.next());
	}

	/* ---------------------------------------------------------------------*/
	/* The map                                                              */
	/* ---------------------------------------------------------------------*/

	/**
	 * Returns the number of entries in this map.
	 */
	public int size()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return tree == null ? pending.size() : tree.size();
	}

	/**
	 * Tests if this map has no entries.
	 */
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Tests if the key has an entry in this map.
	 * @throws ClassCastException if the key is not of the map's key class.
	 */
	public boolean containsKey(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(key == null)
			return false;
		byte[] k = keyToBytes(key);
		return tree == null ? pending.containsKey(k) : tree.containsKey(k);
	}

	/**
	 * Tests if some key maps to the value, by equals.
	 */
	public boolean containsValue(Object value)
	{
		for(Iterator iter = values().iterator(); iter.hasNext();) {
			Object v = iter.next();
			if(value == null ? v == null : value.equals(v))
				return true;
		}
		return false;
	}

	/**
	 * Returns the value of the key, or null when the key has no entry.
	 * @throws ClassCastException if the key is not of the map's key class.
	 */
	public Object get(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(key == null)
			return null;
		byte[] k = keyToBytes(key);
		if(tree == null)
			return pending.get(k);
		try
		{
			return fromStored(tree.get(k));
		}
		catch (BTreeEntryNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Maps the key to the value.
	 * @return the previous value of the key, or null when it had none.
	 * @throws ClassCastException if the key is not of the map's key class.
	 */
	public Object put(Object key, Object value)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(key == null)
			Utilities.throwNullArgumentException("OSTreeMap", "put", "key");
		byte[] k = keyToBytes(key);
		if(tree == null) {
			if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
			return pending.put(k, value);
		}
		// The tree changes, not this object's fields.
		Object old = tree.put(k, toStored(value));
		Object previous = fromStored(old);
		discard(old);
		return previous;
	}

	/**
	 * Removes the entry of the key.
	 * @return the value of the removed entry, or null when the key had none.
	 * @throws ClassCastException if the key is not of the map's key class.
	 */
	public Object remove(Object key)
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(key == null)
			return null;
		byte[] k = keyToBytes(key);
		if(tree == null) {
			if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
			return pending.remove(k);
		}
		Object old = tree.remove(k);
		Object previous = fromStored(old);
		discard(old);
		return previous;
	}

	/**
	 * Copies every entry of the map into this one, through put.
	 */
	public void putAll(Map m)
	{
		for(Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Removes every entry of this map.
	 */
	public void clear()
	{
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if(tree == null) {
			if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
			pending.clear();
			return;
		}
		discardHolders();
		tree.clear();
	}

	/**
	 * Returns a read-only view of the keys, in ascending order.
	 */
	public Set keySet()
	{
		return new AbstractSet() {
			public Iterator iterator()
			{
				return new EntryIterator(true);
			}

			public int size()
			{
				return OSTreeMap.this.size();
			}

			public boolean contains(Object o)
			{
				return containsKey(o);
			}
		};
	}

	/**
	 * Returns a read-only view of the values, in the order of their keys.
	 */
	public Collection values()
	{
		return new AbstractCollection() {
			public Iterator iterator()
			{
				final Iterator entries = new EntryIterator(false);
				return new Iterator() {
					public boolean hasNext()
					{
						return entries.hasNext();
					}

					public Object next()
					{
						return ((Map.Entry)entries.next()).getValue();
					}

					public void remove()
					{
						throw new UnsupportedOperationException("The views of an OSTreeMap are read-only.");
					}
				};
			}

			public int size()
			{
				return OSTreeMap.this.size();
			}
		};
	}

	/**
	 * Returns a read-only view of the entries, as Map.Entry objects, in ascending key order.
	 */
	public Set entrySet()
	{
		return new AbstractSet() {
			public Iterator iterator()
			{
				return new EntryIterator(false);
			}

			public int size()
			{
				return OSTreeMap.this.size();
			}
		};
	}

	/**
	 * Walks the entries in key order, from the tree or from the entries held in memory.
	 */
	private class EntryIterator implements Iterator
	{
		private final boolean keysOnly;
		private BTreeIterator treeIter;
		private Iterator pendingIter;

		EntryIterator(boolean keysOnly)
		{
			this.keysOnly = keysOnly;
			if (ODIObjectState < 0) ObjectStore.fetch(OSTreeMap.this);
			if(tree == null)
				pendingIter = pending.entrySet().iterator();
			else
				treeIter = tree.iterator();
		}

		public boolean hasNext()
		{
			return treeIter == null ? pendingIter.hasNext() : treeIter.hasNext();
		}

		/**
		 * The next key when the iterator is over keys, otherwise the next entry.
		 */
		public Object next()
		{
			byte[] k;
			Object value = null;
			if(treeIter == null) {
				Map.Entry entry = (Map.Entry)pendingIter.next();
				k = (byte[])entry.getKey();
				value = entry.getValue();
			} else {
				if(!treeIter.hasNext())
					throw new NoSuchElementException();
				treeIter.advance();
				k = treeIter.currentKey(null);
				if(!keysOnly)
					value = fromStored(treeIter.currentValue());
			}
			Object key = bytesToKey(k);
			return keysOnly ? key : new AbstractMap.SimpleImmutableEntry(key, value);
		}

		public void remove()
		{
			throw new UnsupportedOperationException("The views of an OSTreeMap are read-only.");
		}
	}
}
