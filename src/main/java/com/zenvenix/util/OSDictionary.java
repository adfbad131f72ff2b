package com.zenvenix.util;

import java.util.Dictionary;
import java.util.Set;

/**
 * The base of the persistent dictionaries, such as OSHashtable. Like java.util.Dictionary it maps
 * keys to values through put, get and remove; in addition it hands out its entries as a set of
 * Map.Entry objects, so that a tool can walk any persistent dictionary without knowing its class.
 * <p>
 * The class holds no persistent fields. A subclass implements IPersistent and stores its entries
 * itself.
 */
public abstract class OSDictionary extends Dictionary
{
	/**
	 * Returns the entries of this dictionary, as Map.Entry objects.
	 */
	public abstract Set entrySet();
}
