package com.zenvenix.util;

import java.util.Collection;

/**
 * An index over the elements of a collection: it maps the key that its Path gives
 * for each element to that element. An ordered index iterates in ascending key order.
 * The index is not told when an element's key changes; the element must then be
 * removed and put again.
 */
public interface IndexMap
{
	/**
	 * True if the index keeps its keys in order.
	 */
	boolean ordered();
	/**
	 * True if several elements may have the same key.
	 */
	boolean duplicates();
	/**
	 * The path that gives the key of an element.
	 */
	Path getPath();
	/**
	 * The number of key/element pairs.
	 */
	int size();
	boolean isEmpty();
	boolean containsKey(Object key);
	/**
	 * An element with the key, or null.
	 */
	Object get(Object key);
	/**
	 * Adds element under key.
	 * @throws DuplicateKeyException when another element has the key and duplicates are not
	 * allowed.
	 */
	void put(Object key, Object element);
	/**
	 * Adds element under the key its path gives.
	 */
	void put(Object element);
	/**
	 * Removes the pair.
	 * @throws java.util.NoSuchElementException when the pair is not in the index.
	 */
	void remove(Object key, Object element);
	/**
	 * Removes element under the key its path gives.
	 * @throws java.util.NoSuchElementException when the pair is not in the index.
	 */
	void remove(Object element);
	void clear();
	/**
	 * Adds each element of c under the key its path gives.
	 */
	void putAll(Collection c);
	/**
	 * The elements in ascending key order.
	 */
	IndexIterator iterator();
	/**
	 * The elements whose keys are greater than or equal to key, in ascending key order.
	 */
	IndexIterator iterator(Object key);
	/**
	 * The smallest key, or null when the index is empty.
	 */
	Object getFirstKey();
	/**
	 * The largest key, or null when the index is empty.
	 */
	Object getLastKey();
}
