package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent map from Double keys to values, iterated in ascending key order.
 */
public class OSTreeMapDouble extends OSTreeMap
{
	/**
	 * Used when the persistence layer instantiates the map; outside it, an empty map in memory
	 * until the map is first stored.
	 */
	public OSTreeMapDouble(ClassInfo ci)
	{
		super(ci);
	}

	/**
	 * Creates an empty map made persistent at placement at once.
	 */
	public OSTreeMapDouble(Placement placement)
	{
		super(placement);
	}

	byte[] keyToBytes(Object key)
	{
		return MapKeys.doubleToByteArray(((Double)key).doubleValue(), null);
	}

	Object bytesToKey(byte[] bytes)
	{
		return new Double(MapKeys.byteArrayToDouble(bytes));
	}

	int keySize()
	{
		return MapKeys.keySize(6);
	}

	boolean fixedSizeKeys()
	{
		return true;
	}
}
