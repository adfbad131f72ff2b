package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent map from byte[] keys to values, iterated in ascending key order. Keys compare
 * as unsigned bytes, and trailing zero bytes do not count: {1, 0} and {1} are the same key,
 * which the key set gives back as {1}.
 */
public class OSTreeMapByteArray extends OSTreeMap
{
	/**
	 * Used when the persistence layer instantiates the map; outside it, an empty map in memory
	 * until the map is first stored.
	 */
	public OSTreeMapByteArray(ClassInfo ci)
	{
		super(ci);
	}

	/**
	 * Creates an empty map made persistent at placement at once.
	 */
	public OSTreeMapByteArray(Placement placement)
	{
		super(placement);
	}

	byte[] keyToBytes(Object key)
	{
		return ((byte[])key).clone();
	}

	Object bytesToKey(byte[] bytes)
	{
		return BTreeNode.dupKey(bytes, 0, BTreeNode.keyLength(bytes), null);
	}

	int keySize()
	{
		return MapKeys.keySize(8);
	}

	boolean fixedSizeKeys()
	{
		return false;
	}
}
