package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent map from Integer keys to values, iterated in ascending key order.
 */
public class OSTreeMapInteger extends OSTreeMap
{
	/**
	 * Used when the persistence layer instantiates the map; outside it, an empty map in memory
	 * until the map is first stored.
	 */
	public OSTreeMapInteger(ClassInfo ci)
	{
		super(ci);
	}

	/**
	 * Creates an empty map made persistent at placement at once.
	 */
	public OSTreeMapInteger(Placement placement)
	{
		super(placement);
	}

	byte[] keyToBytes(Object key)
	{
		return MapKeys.intToByteArray(((Integer)key).intValue(), null);
	}

	Object bytesToKey(byte[] bytes)
	{
		return new Integer(MapKeys.byteArrayToInt(bytes));
	}

	int keySize()
	{
		return MapKeys.keySize(3);
	}

	boolean fixedSizeKeys()
	{
		return true;
	}
}
