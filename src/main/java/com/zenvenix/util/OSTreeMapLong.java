package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent map from Long keys to values, iterated in ascending key order.
 */
public class OSTreeMapLong extends OSTreeMap
{
	/**
	 * Used when the persistence layer instantiates the map; outside it, an empty map in memory
	 * until the map is first stored.
	 */
	public OSTreeMapLong(ClassInfo ci)
	{
		super(ci);
	}

	/**
	 * Creates an empty map made persistent at placement at once.
	 */
	public OSTreeMapLong(Placement placement)
	{
		super(placement);
	}

	byte[] keyToBytes(Object key)
	{
		return MapKeys.longToByteArray(((Long)key).longValue(), null);
	}

	Object bytesToKey(byte[] bytes)
	{
		return new Long(MapKeys.byteArrayToLong(bytes));
	}

	int keySize()
	{
		return MapKeys.keySize(5);
	}

	boolean fixedSizeKeys()
	{
		return true;
	}
}
