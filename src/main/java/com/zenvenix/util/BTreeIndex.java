package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple implementation of the IndexMap interface.  The maintenance cost
 * of an index is not built into the <code>put</code>, <code>remove</code>
 * and <code>clear</code> interface functions;
 * thus, if the value of one of the fields which is used in the index is changed
 * the index will need to be explicitly maintained by the application
 * programmer. Such maintenance can be accomplished easily by adding and removing 
 * elements which have changed from the index, if any.
 */
public class BTreeIndex implements IPersistent, IPersistentHooks, Cloneable, IndexMap, Serializable
{
	/**
	 * Keep stable so previously serialized indexes still deserialize.
	 */
	static final long serialVersionUID =  -2560325264740659334l;

	/**
	 * Field numbers 1 to 4 in initializeContents and flushContents are resolved against this class
	 * info.
	 */
	private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeIndex"));
	/**
	 * The keyType of this index.
	 */
	private transient int keyType;
	/**
	 * om, cluster and keyType are transient. postInitializeContents rebuilds them after each load.
	 */
	private transient ObjectManager om;
	/**
	 * The cluster in which this index is placed.
	 */
	private transient Cluster cluster;

	/**
	 * The BTree backing this index.
	 */
	private BTree tree;
	/**
	 * The Path of this index.
	 */
	private Path path;
	/**
	 * Specifies whether this index is ordered.
	 * @see #ordered
	 */
	private boolean isOrdered;
	/**
	 * Specifies whether duplicate keys are allowed in this index.
	 * @see #duplicates
	 */
	private boolean hasDuplicates;

	private transient ObjectReference ref;

	public transient byte objectState;
	
	/**
	 * Field numbers and order (tree, path, isOrdered, hasDuplicates) must match flushContents
	 * exactly.
	 */
	public void initializeContents(GenericObject source)
	{
		tree = (BTree)source.getClassField(1, classinfo);
		path = (Path)source.getClassField(2, classinfo);
		isOrdered = source.getBooleanField(3, classinfo);
		hasDuplicates = source.getBooleanField(4, classinfo);
	}

	/**
	 * Must mirror initializeContents field for field.
	 */
	public void flushContents(GenericObject dest)
	{
		dest.setClassField(1, tree, classinfo);
		dest.setClassField(2, path, classinfo);
		dest.setBooleanField(3, isOrdered, classinfo);
		dest.setBooleanField(4, hasDuplicates, classinfo);
	}

	public void clearContents()
	{
		tree = null;
		path = null;
		isOrdered = false;
		hasDuplicates = false;
	}

	/**
	 * Fetch first so tree and path are loaded. The backing tree and path are destroyed along with
	 * the index.
	 */
	public void preDestroyPersistent()
	{
		ObjectStore.fetch(this);
		ObjectStore.destroy(tree);
		ObjectStore.destroy(path);
	}

	public void postInitializeContents()
	{
		// path must already be loaded here, since keyType is derived from its key class.
		cluster = Cluster.of(this);
		om = (ObjectManager) cluster.getSession();
		keyType = MapKeys.keyType(path.getKeyType(), om);
		MapKeys.keySize(keyType);
	}

	public void preFlushContents()
	{}
	public void preClearContents()
	{}
	public final ObjectReference ODIgetRef()
	{return ref;}
	public final void ODIsetRef(ObjectReference nref)
	{ref=nref;}
	public final byte ODIgetState()
	{return objectState;}
	public final void ODIsetState(byte nstate)
	{objectState=nstate;}


	/**
	 * Used when the persistence layer instantiates the index. Fields are filled later by
	 * initializeContents.
	 */
	public BTreeIndex(ClassInfo c)
	{}

	BTreeIndex(Path path, boolean requireOrdered, boolean hasDuplicates, Placement where, boolean clusterWithTarget)
	{
		this.hasDuplicates = hasDuplicates;
		this.path = path;

		// calculate key type information
		Class keyClass = this.path.getKeyType();

		om = (ObjectManager) where.getSession();
		this.keyType = MapKeys.keyType(keyClass, om);

		// Only key types that are not reference types give an ordered index. With requireOrdered,
		// a reference key type is rejected before any tree is created.
		if(!MapKeys.isReferenceType(keyType)) {
			isOrdered = true;
		} else {
			if(requireOrdered) {
				throw new IndexException(keyClass.getName()+" cannot be used as an index key in an ordered index");
			}
			isOrdered = false;
		}

		int keysize = MapKeys.keySize(keyType);
		boolean fixedSize = MapKeys.fixedSizeKeys(keyType);

		int propertyFlag = 0;

		// prepare for index creation
		if(fixedSize) propertyFlag = BTree.FIXED_SIZE_KEYS;
		// For example, fixed-size keys with duplicates give flags 3.
		if(hasDuplicates) propertyFlag |= BTree.DUPLICATE_KEYS;

		tree = BTree.create(where, keysize, propertyFlag);
		// New index trees start with size maintenance off. maintainSize turns it on.
		tree.maintainSize(false);
		// cluster is read only after migrate has placed the index. keyToByteArray migrates
		// reference keys into this cluster.
		ObjectStore.migrate(this, where, clusterWithTarget);
		cluster = Cluster.of(this);
	}

	/**
	 * This method returns true if the index is ordered, otherwise returns false.
	 */
	public boolean ordered()
	{
		ObjectStore.fetch(this);
		return isOrdered;
	}

	/**
	 * This method returns true if the index contains duplicate keys, otherwise
	 * returns false.
	 */
	public boolean duplicates()
	{
		ObjectStore.fetch(this);
		return hasDuplicates;
	}

	public Path getPath()
	{
		ObjectStore.fetch(this);
		return path;
	}
	/**
	 * Gets the number of key/element pairs in the index.
	 * @return the number of key/element pairs in the index.
	 */
	public int size()
	{
		ObjectStore.fetch(this);
		return tree.size();
	}
	/**
	 * Tests if this index maps no keys to elements.
	 * @return true iff this index maps no keys to elements.
	 */
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Returns true if this index contains an element associated 
	 * with the specified key.
	 * @param key the key to search for.
	 */
	public boolean containsKey(final Object key)
	{
		ObjectStore.fetch(this);
		// With persist_key false, a non-persistent reference key yields null. It cannot be in the
		// index, so the answer is false and the key is not migrated.
		byte[] keyb = keyToByteArray(key, false);
		return keyb == null ? false : tree.containsKey(keyb);
	}

	boolean contains(Object element)
	{
		ObjectStore.fetch(this);
		Object key;
		try
		{
			key = path.getKey(element);
		}
		catch (java.lang.ClassCastException e)
		{
			return false;				// not in index because wrong type
		}

		byte[] keyb = keyToByteArray(key, false);

		if(keyb == null)
			return false;				// not in index because key is not persistent

		// Given the duplicate key possibility, the probabilities are
		// high that we will find the element using a contains test:
		if(tree.contains(keyb, element))
			return true;

		// Failing a match, try via get content match:
		Object foundElement;
		try
		{
			foundElement = tree.get(keyb);
		}
		catch (BTreeEntryNotFoundException bteee)
		{
			return false;
		}

		if(element.equals(foundElement))
			return true;

		// If this is a duplicate key condition, traverse index to find match
		int blen = keyb.length;
		// currentKey's return value is used below, not this buffer, so the comparison goes by the
		// returned length.
		byte[] foundKey = new byte[blen];

		// iterator(keyb) starts at the first entry not less than keyb. Only the run of equal keys
		// is scanned.
		for(BTreeIterator iter = tree.iterator(keyb); iter.hasNext();) {
			iter.advance();
			foundKey = iter.currentKey(foundKey);
			// We definitely want to stop at the first different key
			if(BTreeNode.compareKeys(keyb, 0, blen, foundKey, 0, foundKey.length) != 0)
				break;
			else {
				Object cur = iter.currentValue();
				if(element.equals(cur))
					return true;
			}
		}
		return false;
	}

	/**
	 * Gets the element associated with the key.
	 * @param key the key of the element to get.
	 * @return the element associated with the key, or null when the key
	 * is not in the index.
	 **/
	public Object get(final Object key)
	{
		ObjectStore.fetch(this);
		try
		{
			byte[] keyb = keyToByteArray(key, false);
			return keyb == null ? null : tree.get(keyb);
		}
		catch (BTreeEntryNotFoundException bteee)
		{
			return null;			
		}
	}

	/**
	 * Finds the value stored under the given key whose path key is that same object.
	 */
	private Object getLocationHashCodeKey(Object element)
	{
		// persist_key is true, so a non-persistent reference element is migrated into the index's
		// cluster rather than yielding null.
		byte[] keyb = keyToByteArray(element, true);

		// Try optimistic locate and optimized iteration
		if(!tree.containsKey(keyb))
			return null;

		int blen = keyb.length;
		byte[] foundKey = new byte[blen];

		for(BTreeIterator iter = tree.iterator(keyb); iter.hasNext();) {
			iter.advance();
			foundKey = iter.currentKey(foundKey);
			// We definitely want to exit at the first different key
			if(BTreeNode.compareKeys(keyb, 0, blen, foundKey, 0, foundKey.length) != 0)
				return null;
			else {
				Object cur = iter.currentValue();
				// Match by identity of the path key, not equals.
				if(element == path.getKey(cur))
					return cur;
			}
		}
		return null;
	}

	/**
	 * Associates the specified element with the specified key.
	 * If this index previously contained another element for
	 * this key, then this operation throws a DuplicateKeyException
	 * unless the index was created with the duplicates=true.
	 * @param key the key under which to save this element.
	 * @param element the element to save in the index.
	 * @throws DuplicateKeyException when this index contained
	 * another element for this key and duplicate keys are not allowed in this index.
	 */
	public void put(final Object key, final Object element)
	{
		if(element == null)
			Utilities.throwNullArgumentException("BTreeIndex", "put", "value");

		// With duplicates allowed, the pair goes in without a lookup. Putting the same key and
		// element twice is undefined for the tree, so callers must not do it.
		if(duplicates()) {
			byte[] keyb = keyToByteArray(key, true);
			tree.insertKnownNewValue(keyb, element);
			
		}
		else {
			Object oldelement = putInternal(key, element);
			// Re-putting the same element under its key is accepted. Only a different element, by
			// identity, raises DuplicateKeyException, and insertUniqueKey leaves the existing
			// entry in place.
			if(!(oldelement == null || (oldelement==element))) {
				throw new DuplicateKeyException("Duplicate key " +key+" on index path "+getPath().getPathString());

			}
		}
	}

	Object putInternal(final Object key, final Object element)
	{
		// persist_key is true, so a non-persistent reference key is migrated before it is stored.
		byte[] keyb = keyToByteArray(key, true);
		return tree.insertUniqueKey(keyb, element);
	}

	/**
	 * Inserts a new element into the index using the key
	 * obtained from the element based on the path of the index.
	 * @param element the element to save in the index.
	 * @see #put(Object, Object)
	 */
	public void put(final Object element)
	{
		if(element == null)
			Utilities.throwNullArgumentException("BTreeIndex", "put", "value");

		ObjectStore.fetch(this);
		Object key;
		try
		{
			key = path.getKey(element);
		}
		catch (java.lang.ClassCastException cce)
		{
			return;	// element is not of the path's class
		}
		catch (java.lang.NullPointerException npe)
		{
			return;	// path could not be followed
		}
		put(key, element);
	}

	/**
	 * Removes the given element stored under the specified key.
	 * @param key the key of the element to remove.
	 * @param element the element to remove.
	 * @throws java.util.NoSuchElementException when the key/element pair is not in the index.
	 */
	public void remove(final Object key, final Object element)
	{
		ObjectStore.fetch(this);
		try
		{
			// null means a non-persistent reference key, which cannot be in the index.
			byte[] keyb = keyToByteArray(key, false);
			if(keyb == null)
				throw new java.util.NoSuchElementException();
			tree.remove(keyb, element);
		}

		// Tree.remove can complain both ways:  key exists but no element or
		// no key present.  Report both ways as NoSuchElementException...
		catch (BTreeEntryNotFoundException bteee)
		{
			throw new java.util.NoSuchElementException();
		}
		catch (java.lang.NullPointerException npe)
		{
			throw new java.util.NoSuchElementException();
		}
	}

	/**
	 * Removes the element with the key and value obtained from the path
	 * from this index.
	 * @param element the element to remove from this index.
	 * @throws NoSuchElementException when the key is not in the map.
	 */
	public void remove(final Object element)
	{
		ObjectStore.fetch(this);
		if(element == null)
			Utilities.throwNullArgumentException("BTreeIndex", "remove", "value");

		try
		{
			Object key = path.getKey(element);
			remove(key, element);
		}
		catch (java.lang.ClassCastException cce)
		{
			throw new java.util.NoSuchElementException();// element is not of the path's class
		}
		catch (java.lang.NullPointerException npe)
		{
			throw new java.util.NoSuchElementException();// path could not be followed
		}
	}

	/**
	 * Removes all mappings from this index.
	 */
	public void clear()
	{
		ObjectStore.fetch(this);
		tree.clear();
	}

	/**
	 * Adds all of the specified collection's elements to this index.
	 * @param c is a collection containing the elements to be added to this index.
	 *
	 */
	public void putAll(final Collection c)
	{
		ObjectStore.fetch(this);
		// Null elements and elements whose path fails are skipped silently. The rest go in through
		// put, so an index without duplicates refuses a second element under a key.
		for(Iterator iter = c.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if(element == null)
				continue;

			Object key;
			try
			{
				key = path.getKey(element);
			}
			// NYI: These errors should be reported to caller
			catch (java.lang.ClassCastException cce)
			{
				continue;	// element is not of the path's class
			}
			catch (java.lang.NullPointerException npe)
			{
				continue;	// path could not be followed
			}

			put(key, element);
		}
	}
	/**
	 * Gets an IndexIterator which can be used to enumerate
	 * the keys and values contained in this index.
	 * elements which are contained in this index in the assending key order.
	 * @return an IndexIterator objects referring to this index's elements.
	 */
	public IndexIterator iterator()
	{
		ObjectStore.fetch(this);
		return new BTreeIndexIterator(this, tree.iterator(), MapKeys.keySize(keyType));
	}
	/**
	 * Gets an IndexIterator starting at the first element in the index that
	 * maps the given key.
	 * @param key the key to search for.
	 * @return an IndexIterator containing all elements from this index
	 * which are contained in this index in the assending key order and
	 * which key is greater than or equal to the <code>key</code> given.
	 */
	public IndexIterator iterator(Object key)
	{
		ObjectStore.fetch(this);
		byte[] keyb = keyToByteArray(key, false);
		// A non-persistent reference key cannot be in the index, so iteration then starts at the
		// first entry.
		return new BTreeIndexIterator(this, keyb == null ? tree.iterator() : tree.iterator(keyb), MapKeys.keySize(keyType));
	}

	/**
	 * Smallest key <code>k</code> such that <code>k</code> maps to some
	 * element in this index.
	 * @return first key in this index, or null when the tree has no first key.
	 * @see #getLastKey
	 **/
	public Object getFirstKey()
	{
		ObjectStore.fetch(this);
		byte[] keyb = tree.getFirstKey();
		return keyb == null ? null : byteArrayToKey(keyb);
	}
	/**
	 * Largest key <code>k</code> such that <code>k</code> maps to some
	 * element in this index.
	 * @return the largest key in this index, or null when the tree has no last key.
	 * @see #getFirstKey
	 **/
	public Object getLastKey()
	{
		ObjectStore.fetch(this);
		byte[] keyb = tree.getLastKey();
		return keyb == null ? null : byteArrayToKey(keyb);
	}
	/**
	 * For reference key types, a null key encodes as the type's NULL reference. A non-persistent
	 * key is migrated when persist_key is true, otherwise null is returned to mean not present.
	 */
	byte[] keyToByteArray(Object key, boolean persist_key)
	{
		ObjectStore.fetch(this);
		switch(keyType) {
			case 1: // boolean
				// false is stored as int 0, true as int 1.
				int kval = (((Boolean)key).booleanValue() == false) ? 0 : 1;
				return MapKeys.intToByteArray(kval, null);

			case 2: // char
				return MapKeys.intToByteArray(((Character)key).charValue(), null);

			case 3: // int
				return MapKeys.intToByteArray(((Number)key).intValue(), null);
			case 5: // long
				return MapKeys.longToByteArray(((Number)key).longValue(), null);
			case 4: // float
				return MapKeys.floatToByteArray(((Number)key).floatValue(), null);
			case 6: // double
				return MapKeys.doubleToByteArray(((Number)key).doubleValue(), null);

			case 7: // String
			{
				String svalue = (String)key;
				// A null String is passed on as a null char array with length 0.
				int len = svalue == null ? 0 : svalue.length();
				return MapKeys.stringToByteArray(this.getChars(svalue, len), len, null);
			}

			case 8: // byte[]
			{
				return (byte[])key;
			}

			default:
			{
				if(MapKeys.isReferenceType(keyType)) {
					ReferenceType rt = MapKeys.getReferenceType(keyType);
					if(key == null)
						return rt.encodeToByteArray(rt.NULL(), null);

					// Make sure non-null key is migrated to the index's clustering context.
					if(!ObjectStore.isPersistent(key)) {
						if(persist_key) {
							ObjectStore.migrate(key, cluster, false);
						}
						else
							return null;
					}

					Reference ref = om.getLazyReference(rt, key);
					return rt.encodeToByteArray(ref, null);
				} else {
					throw new IndexException("keytype encoding parameter not recognized: keymap error "+keyType);
				}
			}
		}
	}

	Object byteArrayToKey(byte[] bytebuf)
	{
		ObjectStore.fetch(this);
		switch(keyType) {
			case 1: // boolean
				return new Boolean(MapKeys.byteArrayToInt(bytebuf) == 0 ? false : true);

			case 2: // char
				return new Character((char)MapKeys.byteArrayToInt(bytebuf));

			case 3: // int
				return new Integer(MapKeys.byteArrayToInt(bytebuf));

			case 5: // long
				return new Long(MapKeys.byteArrayToLong(bytebuf));

			case 4: // float
				return new Float(MapKeys.byteArrayToFloat(bytebuf));

			case 6: // double
				return new Double(MapKeys.byteArrayToDouble(bytebuf));

			case 7: // String
			{
				return MapKeys.byteArrayToString(bytebuf, new char[bytebuf.length]);
			}

			case 8: // byte[]
			{
				return bytebuf;
			}

			default:
			{
				if(MapKeys.isReferenceType(keyType)) {
					ReferenceType rt = MapKeys.getReferenceType(keyType);
					Reference ref = rt.decode(bytebuf);
					// The NULL reference maps back to a null key, mirroring keyToByteArray.
					if(ref == rt.NULL())
						return null;

					// Resolve the reference
					if(tree.getContainsPeers())
						return om.resolveLazyReference(ref, cluster, false);
					else
						return om.resolveLazyReference(ref, cluster, true);
				} else {
					throw new IndexException("keytype decoding parameter not recognized: keymap error "+keyType);
				}
			}
		}
	}
	public BTree getBTree()
	{
		return tree;
	}

	/**
	 * Returns null for a null s, otherwise the first len chars in a new array.
	 */
	private char[] getChars(String s, int len)
	{
		if(s == null)
			return null;
		char[] vals = new char[len];
		s.getChars(0, len, vals, 0);
		return vals;
	}

	int sizeEstimate()
	{
		ObjectStore.fetch(this);
		return tree.sizeEstimate();
	}

	boolean isSizeMaintained()
	{
		ObjectStore.fetch(this);
		return tree.isSizeMaintained();
	}

	void maintainSize(boolean b)
	{
		ObjectStore.fetch(this);
		tree.maintainSize(b);
	}

	int getKeyType()
	{
		ObjectStore.fetch(this);
		return keyType;
	}

	int getModifications()
	{
		ObjectStore.fetch(this);
		return tree.getModifications();
	}
}
