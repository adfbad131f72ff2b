package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent map from String keys to values, iterated in ascending key order.
 */
public class OSTreeMapString extends OSTreeMap
{
	/**
	 * Used when the persistence layer instantiates the map; outside it, an empty map in memory
	 * until the map is first stored.
	 */
	public OSTreeMapString(ClassInfo ci)
	{
		super(ci);
	}

	/**
	 * Creates an empty map made persistent at placement at once.
	 */
	public OSTreeMapString(Placement placement)
	{
		super(placement);
	}

	byte[] keyToBytes(Object key)
	{
		String s = (String)key;
		return MapKeys.stringToByteArray(s.toCharArray(), s.length(), null);
	}

	Object bytesToKey(byte[] bytes)
	{
		return MapKeys.byteArrayToString(bytes, new char[bytes.length]);
	}

	int keySize()
	{
		return MapKeys.keySize(7);
	}

	boolean fixedSizeKeys()
	{
		return false;
	}
}
