package com.zenvenix.util;

/**
 * The Key class provides a uniform interface for operations on allowable
 * key types. An abstract class is provided for the base key type and
 * concrete classes for each supported key type. Each concrete class implements
 * the operations supported by keys of that type. Corresponding
 * to each concrete key class, exactly one Key object is instantiated.
 */

public abstract class KeyType {
    /**
     * Key type with integer size = 4-byte.
     */
    public static final KeyType KEY_4BYTE = new Key4Byte(1);

    /**
     * Key type with integer size = 8-byte.
     */
    public static final KeyType KEY_8BYTE = new Key8Byte(2);

    /**
     * Key type supporting variable length keys and reference size =
     * 4-byte.
     */
    public static final KeyType VARKEY_4BYTEREF = new KeyVariable4ByteRef(3);

    /**
     * Key type supporting variable length keys and reference size =
     * 8-byte.
     */
    public static final KeyType VARKEY_8BYTEREF = new KeyVariable8ByteRef(4);

    // Obtain a key type instance corresponding to the given id.
    protected static KeyType getKeyType (int id)
    {
	// The id must be one of the values given to the four shared instances. Any other id throws.
	switch(id)
	    {
	    case 1: return KEY_4BYTE;
	    case 2: return KEY_8BYTE;
	    case 3: return VARKEY_4BYTEREF;
	    case 4: return VARKEY_8BYTEREF;
	    default: throw new UnsupportedOperationException("not yet implemented");
	    }
    }

    public final String toString()
    {
	// These names match the static field names. Keep them in step with getKeyType and the
	// constructor arguments.
	switch(getEnumeratedValue())
	    {
	    case 1: return "KEY_4BYTE";
	    case 2: return "KEY_8BYTE";
	    case 3: return "VARKEY_4BYTEREF";
	    case 4: return "VARKEY_8BYTEREF";
	    default: throw new UnsupportedOperationException("not yet implemented");
	    }
    }

    /**
     * This tag, 1 to 4, is what getKeyType maps back to the shared instance. Giving two types the
     * same value or renumbering one breaks that mapping.
     */
    private int enumeratedValue;
    /**
     * Protected so that only subclasses create instances. Each type is meant to exist once, as one
     * of the static fields above.
     */
    protected KeyType(int ev) { this.enumeratedValue = ev; }

    public int getEnumeratedValue() { return enumeratedValue; }

    /*package*/ abstract void destroy(byte[] node,
				      int offset,
				      boolean removeActual,
				      BTreeImpl treeImpl);

    /** 
     * Return the size of the key in bytes
     */
    abstract public int size ();

    /**
     * Compare the input key bytes with the key present in this node
     * at key position 'pos' and return:
     *	-1, if input key is less than the node's key
     *	1, if input key is >= node's key (such that a new key with this
     *	value can be inserted just after the node's key).
     */
    abstract public int compare (byte[] key, byte[] node, int offset, BTreeImpl treeImpl);

    /**
     * Compare the keys present in this node at key
     * positions 'p1 and p2' and return:
     *	-1, if key at position p1 is less than key at position p2
     *	1, if key at position p1 is >= key at position p2 (such that a new key with this
     *	value can be inserted just after key at position p2).
     */
    abstract public int compare (byte[] node1, int offset1, byte[] node2, int offset2, BTreeImpl treeImpl);

    /** 
     * Set the key present in this node at key position 'pos' to the value of the
     * key contained in the byte array 'key'.
     */
    abstract public void setKey (byte[] key, byte[] node, int offset, BTreeImpl treeImpl);

    /**
     * Return the key present in this node at key position 'pos' into
     * the byte array 'buf'. If 'buf' is null, then a new byte array
     * is allocated. The byte array used is returned.
     */
    abstract public byte[] getKey (byte[] node, int offset, byte[] buf, BTreeImpl treeImpl);

    /**
     * Only variable-size types implement this. Fixed-size types always throw.
     */
    abstract public boolean substringMatch(byte[] node, int offset, byte[] substring, boolean ignoreCase, BTreeImpl treeImpl);

    // Get a ByteIterator over this key type
    abstract public KeyType.ByteIterator getByteIterator (byte[] node, int offset, BTreeImpl treeImpl);
    
    /**
     * Walks the bytes of one key entry in order. next throws NoSuchElementException once hasNext
     * is false, and reset starts over.
     */
    public interface ByteIterator
    {
	boolean hasNext ();
	    
	byte next ();

	void reset ();
    }
}
