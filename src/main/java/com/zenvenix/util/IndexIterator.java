package com.zenvenix.util;

import java.util.Iterator;

/**
 * An iterator over the elements of an index in ascending key order. next returns an
 * element; currentKey then gives its key.
 */
public interface IndexIterator extends Iterator
{
	/**
	 * The key of the element that next returned last.
	 */
	Object currentKey();
}
