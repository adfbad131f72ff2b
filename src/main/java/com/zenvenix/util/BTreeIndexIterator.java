package com.zenvenix.util;

/**
 * The IndexIterator of a BTreeIndex: it walks the index's B-tree and turns each key back
 * into the index's key class.
 */
class BTreeIndexIterator implements IndexIterator
{
	private final BTreeIndex index;
	private final BTreeIterator iter;
	/**
	 * The size of the keys, so that a key is read into an array of its own length.
	 */
	private final int keySize;

	BTreeIndexIterator(BTreeIndex index, BTreeIterator iter, int keySize)
	{
		this.index = index;
		this.iter = iter;
		this.keySize = keySize;
	}

	public boolean hasNext()
	{
		return iter.hasNext();
	}

	public Object next()
	{
		iter.advance();
		return iter.currentValue();
	}

	/**
	 * A new array each time: a byte[] key is handed to the caller as it is.
	 */
	public Object currentKey()
	{
		return index.byteArrayToKey(iter.currentKey(new byte[keySize]));
	}

	/**
	 * Removes the element that next returned last from the index.
	 */
	public void remove()
	{
		iter.remove();
	}
}
