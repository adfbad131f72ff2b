package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

import java.util.NoSuchElementException;

/**
 * The base class for fixed size key types.
 */

public abstract class KeyFixedSizeType extends KeyType {
    /**
     * Construct a new object of this class.
     */
    // Users of this class should use the public static objects provided
    public KeyFixedSizeType(int ev) {
	super (ev);
    }

    /**
     * Compare the input key bytes with the key present in this node
     * at key position 'pos' and return:
     *	-1, if input key is less than the node's key
     *	1, if input key is >= node's key (such that a new key with this
     *	value can be inserted just after the node's key).
     */
    public int compare (byte[] key, byte[] node, int offset, BTreeImpl treeImpl)
    {
	// The input key is compared with exactly size() node bytes starting at offset. Fixed-size
	// entries have no overflow flag byte, so no skip is needed.
	return BTreeNode.compareKeys(key, 0, key.length, node, offset, size());
    }

    /**
     * Compare the keys present in this node at key
     * positions 'p1 and p2' and return:
     *	-1, if key at position p1 is less than key at position p2
     *	1, if key at position p1 is >= key at position p2 (such that a new key with this
     *	value can be inserted just after key at position p2).
     */
    public int compare (byte[] node1, int offset1, byte[] node2, int offset2, BTreeImpl treeImpl)
    {
	return BTreeNode.compareKeys(node1, offset1, size(), node2, offset2, size());
    }

    /** 
     * Return the key present in this node at key position 'pos' into
     * the byte array 'buf'. If 'buf' is null, then a new byte array
     * is allocated. The byte array used is returned.
     */
    public byte[] getKey (byte[] node, int offset, byte[] buf, BTreeImpl treeImpl)
    {
	// Always copies exactly size() bytes from the entry, whatever the stored value holds.
	return BTreeNode.dupKey(node, offset, size(), buf);
    }

    /** 
     * Set the key present in this node at key position 'pos' to the value of the
     * key contained in the byte array 'key'.
     */
    public void setKey (byte[] key, byte[] node, int offset, BTreeImpl treeImpl)
    {
	// We have been guaranteed that key length is exactly the same length as the fixed size we expect
	BTreeNode.copyKey(key, 0, BTreeNode.keyLength(key), node, offset, size());	
    }

    public boolean substringMatch(byte[] node, int offset, byte[] substring, boolean ignoreCase, BTreeImpl treeImpl)
    {
	// Substring search exists only for variable-size keys, so this always throws.
	throw new FatalInternalException("findSubstringMatch called on BTree with fixed sized keys");
    }

    /**
     * A fixed-size key lives entirely inside the node, so nothing outside it needs releasing.
     */
    public void destroy (byte[] node, // key node array
			 int offset,  // position of key within array
			 boolean removeActual, // destroying the associated actual as well?
			 BTreeImpl treeImpl)
    {
	/* Nothing to do for this case */
    }

    public KeyType.ByteIterator getByteIterator (byte[] node, int offset, BTreeImpl treeImpl)
    {
	return new FixedSizeKeyByteIterator(node, offset);
    }

    /**
     * This is an inner class so hasNext and next can read the enclosing type's size(). It yields
     * the bytes from offset through offset+size()-1.
     */
    public class FixedSizeKeyByteIterator implements KeyType.ByteIterator
    {
	/**
	 * Starts at 0 because fixed-size entries have no flag byte, unlike the variable-size iterator.
	 */
	private int pos = 0;
	private final byte[] rep;
	private final int offset;

	public FixedSizeKeyByteIterator (byte[] rep, int offset)
	{
	    this.rep = rep;
	    this.offset = offset;
	}

	public boolean hasNext ()
	{
	    return pos < size();
	}

	public byte next ()
	{
	    if (pos < size())
		return rep[offset+(pos++)];

	    throw new NoSuchElementException();
	}

	public void reset ()
	{
	    pos = 0;
	}
    }
}
