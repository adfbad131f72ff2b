package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent map from Float keys to values, iterated in ascending key order.
 */
public class OSTreeMapFloat extends OSTreeMap
{
	/**
	 * Used when the persistence layer instantiates the map; outside it, an empty map in memory
	 * until the map is first stored.
	 */
	public OSTreeMapFloat(ClassInfo ci)
	{
		super(ci);
	}

	/**
	 * Creates an empty map made persistent at placement at once.
	 */
	public OSTreeMapFloat(Placement placement)
	{
		super(placement);
	}

	byte[] keyToBytes(Object key)
	{
		return MapKeys.floatToByteArray(((Float)key).floatValue(), null);
	}

	Object bytesToKey(byte[] bytes)
	{
		return new Float(MapKeys.byteArrayToFloat(bytes));
	}

	int keySize()
	{
		return MapKeys.keySize(4);
	}

	boolean fixedSizeKeys()
	{
		return true;
	}
}
