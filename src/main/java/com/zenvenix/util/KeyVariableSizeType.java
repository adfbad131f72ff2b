package com.zenvenix.util;

import com.zenvenix.Cluster;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.util.NoSuchElementException;

/**
 * Entry layout: byte 0 is the overflow flag. When the flag is clear, bytes 1 to size()-1 hold the
 * whole key inline. When it is set to 0x0F, the next REFTYPE().size() bytes hold a reference to a
 * separate array with the key's tail, followed by fixedSize() bytes of the key's head. So an
 * inline key can be longer than the head kept beside a reference.
 */
public abstract class KeyVariableSizeType extends KeyType {
    /**
     * Construct a new object of this class.
     */
    // Users of this class should use the public static objects provided
    protected KeyVariableSizeType(int ev) {
	super (ev);
    }

    /* Define the interface that sub-classes must provide */

    /**
     * The fixed-size portion of the key entry (not including the overflow
     * flag byte at the beginning, nor the REFTYPE() that may
     * refer to overflow key).
     */
    abstract int fixedSize();

    /**
     * Type to use for following references.
     */
    abstract ReferenceType REFTYPE();

    private static final boolean debug = BTreeImpl.debug;

    // Is there an overflow key associated with this
    boolean isOverflow (byte[] node, int offset)
    {
	if (debug)
	    System.out.println("isOverflow at " + offset + "?"+":"+Integer.toHexString(node[offset]));
	// node[offset] might have sign bit set
	return (node[offset] == (byte)0x0F);
    }

    // Get overflow byte array for key at this position
    private byte[] getOverflow (byte[] node, int offset, BTreeImpl treeImpl)
    {
	// Returns null for inline entries, so callers must check the flag before using the result.
	if (!isOverflow(node, offset))
	    return null;

	Reference r = getOverflowReference(node, offset);
	// The tail array is resolved against the tree's cluster, the cluster setKey migrated it into.
	byte[] overflowKey = (byte[])r.resolve(Cluster.of(treeImpl));
	ObjectStore.fetch(overflowKey);	// does this operation actually fetch the object?
	return overflowKey;
    }

    // Set/clear overflow flag for key at this position
    void setOverflow (byte[] node, int offset, boolean overflow)
    {	
	// Any byte other than 0x0F reads as "not overflowed", so only these two values are ever
	// written.
	node[offset] = overflow? (byte)0x0F : 0;
    }

    // Get overflow reference for key at this position
    Reference getOverflowReference (byte[] node, int offset)
    {
	// In an inline entry these bytes hold key data, not a reference, so the type's null reference
	// is returned instead.
	if (!isOverflow(node, offset))
	    return REFTYPE().NULL();

	// The reference begins immediately after the flag byte.
	return REFTYPE().makeReference(node, offset+1);
    }

    /**
     * Compare the input key bytes with the key present in this node
     * at key position 'pos' and return:
     *	-1, if input key is less than the node's key
     *	1, if input key is >= node's key (such that a new key with this
     *	value can be inserted just after the node's key).
     * 0, if input key matches node's key exactly.
     */
    public int compare (byte[] key, byte[] node, int offset, BTreeImpl treeImpl)
    {
	if (debug)
	    System.out.println("VarKey: finding match for " + BTreeNode.keyToString(key)
	    + " in keys starting at " + offset);

	// Check for fixed-length keys
	if (!isOverflow(node, offset)) {
	    if (debug)
		System.out.println("Performing no-overflow match for " + BTreeNode.keyToString(key));

	    // Only the first byte of this key entry is reserved for the overflow flag
	    return BTreeNode.compareKeys(key, 0, key.length, node, offset+1, size()-1);
	}

	if (debug)
	    System.out.println("Performing overflow match for " + BTreeNode.keyToString(key));

	// We have an overflow key to compare. Compare fixed parts
	int keyLength = BTreeNode.keyLength(key);

	// Compares at most fixedSize() input bytes with the stored head, which sits after the flag and
	// the reference. For example, with a 4-byte reference on 4096-byte pages the head begins at
	// offset+5 and spans 23 bytes.
	int compare = BTreeNode.compareKeys(key, 0, keyLength > fixedSize()? fixedSize() : keyLength, node, offset+1+REFTYPE().size(), fixedSize());

	if (debug)
	    System.out.println("Fixed length portion (" + fixedSize() + ") comparsition returns " + compare);

    	if (compare != 0) 
	    return compare;

	if (keyLength <= fixedSize()) {
	    // Because input key must have matched exactly with the
	    // fixed-sized portion of the (overflow) node key, and the
	    // input key is smaller than the fixed-size portion, we
	    // return less-than without bothering to compare the
	    // overflow portion of the input key with the overflow node key
	    return -1;
	}

	// We have some input key overflow to compare
	Reference overflowRef = getOverflowReference(node, offset);

	// Go and get the overflow key
	byte[] overflowKey = (byte[])overflowRef.resolve(Cluster.of(treeImpl));
	ObjectStore.fetch(overflowKey);	// does this operation actually fetch the object?

	if (debug)
	    System.out.println( "Comparing overflow " + BTreeNode.keyToString(overflowKey) + " of length " + BTreeNode.keyLength(overflowKey) + " with given key overflow of length " + (keyLength-fixedSize()));

	// The input's bytes past fixedSize() are compared with the entire overflow array.
	compare = BTreeNode.compareKeys(key, fixedSize(), keyLength-fixedSize(), overflowKey, 0, overflowKey.length);
	if (debug && (compare == 0))
	    System.out.println("Found exact match with overflow at lazyRef=" + overflowRef);

	return compare;
    }

    /**
     * Compare the keys present in this node at key
     * positions 'p1 and p2' and return:
     *	-1, if key at position p1 is less than key at position p2
     *	1, if key at position p1 is >= key at position p2 (such that a new key with this
     *	value can be inserted just after key at position p2).
     * 0, if keys are equal
     */
    public int compare (byte[] node1, int offset1, byte[] node2, int offset2, BTreeImpl treeImpl)
    {
	// Each entry's layout depends on its own flag, so both flags are read before any bytes are
	// compared.
	boolean overflow1 = isOverflow(node1, offset1);
	boolean overflow2 = isOverflow(node2, offset2);

	// If there are no overflow keys, we just do a regular compare
	if (!overflow1 && !overflow2)
	    // Only the first byte is reserved for the overflow flag
	    return BTreeNode.compareKeys(node1, offset1+1, size()-1, node2, offset2+1, size()-1);

	// We have at least one overflow key that we need to compare
	// Start with fixed portions;
	if (overflow1 && !overflow2) {
	    // No need to cast fixed length portion since compareKeys assumes bytes
	    int compare = BTreeNode.compareKeys(node1, offset1+1+REFTYPE().size(), fixedSize(), node2, offset2+1, size()-1); // node2 fixed length is size
	    if (compare != 0)
		return compare;
	    // All keys match in the fixed-sized portion. But now the second key has to be > because it is fixed
	    // length
	    return 1;
	}
	else if (!overflow1 && overflow2) {
	    // No need to cast fixed length portion since compareKeys assumes bytes
	    int compare = BTreeNode.compareKeys(node1, offset1+1, size()-1, node2, offset2+1+REFTYPE().size(), fixedSize()); // node1 fixed length is size
	    if (compare != 0)
		return compare;
	    // All keys match in the fixed-sized portion. But now the first key has to be < because it is fixed
	    // length
	    return -1;

	}
	else {
	    int compare = BTreeNode.compareKeys(node1, offset1+1+REFTYPE().size(), fixedSize(), node2, offset2+1+REFTYPE().size(), fixedSize());
	    if (compare != 0) {
		return compare;
	    }
	    // We may still have to compare overflow portion but first check if they
	    // are referring to the same overflow key
	    Reference key1OverflowRef = getOverflowReference(node1, offset1);
	    Reference key2OverflowRef = getOverflowReference(node2, offset2);

	    // Equal references point at the same tail array. Since the heads already matched, the keys
	    // are equal and no fetch is needed.
	    if (key1OverflowRef.equals(key2OverflowRef))
		return 0;

	    // We have to do an actual compare
	    byte[] key1Overflow = (byte[])key1OverflowRef.resolve(Cluster.of(treeImpl));
	    byte[] key2Overflow = (byte[])key2OverflowRef.resolve(Cluster.of(treeImpl));

	    ObjectStore.fetch(key1Overflow);	// does this operation actually fetch the object?
	    ObjectStore.fetch(key2Overflow);	// does this operation actually fetch the object?

	    return BTreeNode.compareKeys(key1Overflow, 0, key1Overflow.length, key2Overflow, 0, key2Overflow.length);
	}
    }

    /**
     * Return the key present in this node at key position 'pos' into
     * the byte array 'buf'. If 'buf' is null, then a new byte array
     * is allocated. The byte array used is returned.
     */
    public byte[] getKey (byte[] node, int offset, byte[] buf, BTreeImpl treeImpl)
    {
	// See if we have an overflow key
	if (!isOverflow(node, offset))
	    return BTreeNode.dupKey(node, offset+1, size()-1, buf);

	// Get overflow byte array for this key
	byte[] r = (byte[])getOverflowReference(node, offset).resolve(Cluster.of(treeImpl));
	ObjectStore.fetch(r);

	// An overflow key is rebuilt into a new array, and buf is not used on this path. For example,
	// a 23-byte head plus a 10-byte tail gives a 33-byte key.
	byte[] key = new byte[fixedSize() + r.length];
	// Copy the fixed portion of the key first
	System.arraycopy(node, offset+1+REFTYPE().size(), key, 0, fixedSize());
	// And now copy over the overflow portion
	System.arraycopy(r, 0, key, fixedSize(), r.length);

	return key;
    }

    /** 
     * Set the key present in this node at key position 'pos' to the value of the
     * key contained in the byte array 'key'.
     */
    public void setKey (byte[] key, byte[] node, int offset, BTreeImpl treeImpl)
    {
	// Get the length of the input key
	int keyLength = BTreeNode.keyLength(key);

	// Handle the easy cases when key is small enough
	if (keyLength <= (size()-1)) {
	    // Only the first byte is reserved for the overflow flag
	    setOverflow(node, offset, false);
	    BTreeNode.copyKey(key, 0, keyLength, node, offset+1, size()-1);
	}
	else {
	    // A key longer than size()-1 goes to overflow. For example, with size() 28 and fixedSize()
	    // 23, a 27-byte key stays inline, while a 30-byte key keeps 23 bytes here and 7 in a
	    // separate array.
	    setOverflow(node, offset, true);
	    BTreeNode.copyKey(key, 0, fixedSize(), node, offset+1+REFTYPE().size(), fixedSize());
	    // Now set overflow portion into an overflow key entry in this cluster
	    byte[] overflow = BTreeNode.dupKey(key, fixedSize(), keyLength-fixedSize(), null);

	    // The tail is placed in the tree's own cluster, the same cluster that compare, getKey and
	    // destroy resolve against.
	    ObjectStore.migrate(overflow, Cluster.of(treeImpl), false);
	    // Set the overflow reference into the beginning of the
	    // key entry
	    System.arraycopy(REFTYPE().getReference(overflow).getBytes(), 0, node, offset+1, REFTYPE().size());
	    // We do not have to destroy the overflow key entry when
	    // the old key is freed since we have here a 1-1
	    // correspondence between the overflow key and the key
	    // entry that it is associated with.
	}
    }

    // This operation does no special handling for toLower/toUpper
    private static byte toLowerASCII (byte b)
    {
	// 0x41 to 0x5A is 'A' to 'Z', and adding 0x20 gives the lower-case letter. All other bytes
	// pass through unchanged.
	if ((b > 0x40) && (b < 0x5B))
	    return (byte) (b + 0x20);
	return b;
    }

    /**
     * A null array counts as all ASCII, so an inline entry with no overflow array does not force
     * the string path.
     */
    static boolean allASCII (byte[] b)
    {
	if (b == null)
	    return true;

	return allASCII(b, 0, b.length);
    }

    static boolean allASCII (byte[] b, int offset, int length)
    {
	if (b == null)
	    return true;

	for (int i = offset; i < offset + length; i++)
	    if (b[i] < 0)
		return false;
	return true;
    }

    /**
     * Return iff key present in this node at key position 'pos' contains the substring 'substring'
     */
    public boolean substringMatch(byte[] node, int offset, byte[] substring, boolean ignoreCase, BTreeImpl treeImpl)
    {
	// With ignoreCase only the key side is lowered, here and on the string path, so the substring
	// must already be in lower case.
	int substringLG = substring.length;
	byte[] overflow = null;	// Will fetch it only when necessary

	// Now the key entries have overflow byte arrays. Just compare to find match.
	int lengthBase = offset;
	int keyLength = 0;
	int fixedLen = 0;

	if (!isOverflow(node, offset)) {
	    lengthBase++;		// Skip the overflow flag byte
	    fixedLen = size()-1;
	    // An inline key's length is taken from within its size()-1 bytes. An overflow key always
	    // has a full head plus the tail.
	    keyLength = BTreeNode.keyLength(node, lengthBase, fixedLen);
	}
	else {
	    // Skips the flag and the reference to reach the stored head.
	    lengthBase += (1 + REFTYPE().size());	// Go to overflow portion
	    fixedLen = fixedSize();
	    overflow = (byte[])getOverflowReference(node, offset).resolve(Cluster.of(treeImpl));
	    ObjectStore.fetch(overflow);
	    keyLength = fixedLen + overflow.length;
	}

	if (ignoreCase && (!allASCII(node, lengthBase, fixedLen) || !allASCII(overflow))) {
	    // We have characters outside of ASCII range when doing case-insensitive match. Just do
	    // string conversion and pass back result
	    byte[] finalKey = new byte[keyLength];
	    char[] conversionChars = new char[keyLength];

	    System.arraycopy(node, lengthBase, finalKey, 0, Math.min(fixedLen, keyLength));
	    if (overflow != null)
		System.arraycopy(overflow, 0, finalKey, fixedLen, overflow.length);

	    String key = MapKeys.byteArrayToString(finalKey, conversionChars);
	    char[] substringChars = new char[substring.length];
	    String subString = ObjectAccess.decodeString(substring, 0, substring.length, substringChars);

	    return key.toLowerCase().indexOf(subString) >= 0;
	}

	// Tries every start position. Positions at or past fixedLen read from overflow, which happens
	// only for overflow entries, because an inline keyLength never exceeds fixedLen.
	for(int pos = 0; pos <= keyLength - substringLG; pos++) {
	    int ptr = 0;
	    while (ptr < substringLG) {
		byte b;
		if((pos+ptr) < fixedLen) {
		    b = node[lengthBase + pos + ptr];
		} else {
		    b = overflow[pos + ptr - fixedLen];
		}
		if(!((b == substring[ptr]) || ignoreCase && (toLowerASCII(b) == substring[ptr])))
		    break;
		ptr++;
	    }
	    // An empty substring matches at position 0 of any key.
	    if (ptr == substringLG)
		return true;
	}

	return false;
    }
    
    public void destroy (byte[] node, int offset, boolean removeActual, BTreeImpl treeImpl)
    {
	// Only an overflow tail lives outside the node. It is destroyed only when the caller says the
	// actual is being removed as well.
	if (removeActual && isOverflow(node, offset)) {
	    Reference overflow = getOverflowReference(node, offset);
	    if (debug)
		System.out.println("Destroying overflow key at lazyRef=" + overflow);
	    ObjectStore.destroy(overflow.resolve(Cluster.of(treeImpl)));
	}
    }	    

    /** 
     * Return nominal key size in this type. Use setKey
     * to actually set the key type of a specific key entry.
     */
    public int size ()
    {
	// Overflow flag byte + reference size + fixed size
	return 1 + REFTYPE().size() + fixedSize();
    }

    public KeyType.ByteIterator getByteIterator (byte[] node, int offset, BTreeImpl treeImpl)
    {
	return new VariableSizeKeyByteIterator(node, offset, treeImpl);
    }

    public class VariableSizeKeyByteIterator implements KeyType.ByteIterator
    {
	/**
	 * Starts past the flag byte, so an inline entry yields its size()-1 bytes.
	 */
	private int pos = 1;
	private final byte[] rep;
	private final int offset;
	private final byte[] overflow;
	private final boolean isOverflow;

	public VariableSizeKeyByteIterator (byte[] rep, int offset, BTreeImpl treeImpl)
	{
	    this.rep = rep;
	    this.offset = offset;
	    isOverflow = isOverflow(rep, offset);
	    // overflow is null for inline entries. hasNext and next use it only when isOverflow is
	    // set.
	    overflow = getOverflow(rep, offset, treeImpl);
	}

	public boolean hasNext ()
	{
	    if (!isOverflow)
		return pos < size();

	    return (pos - 1 - fixedSize()) < overflow.length;
	}

	public byte next ()
	{
	    if (!isOverflow) {
		if (pos < size())
		    return rep[offset+(pos++)];
	    }
	    else {
		// The stored head comes first, after the flag and the reference, then the tail.
		if (pos <= fixedSize())
		    return rep[offset+REFTYPE().size()+(pos++)];
		if (pos - 1 - fixedSize() < overflow.length)
		    return overflow[(pos++)-1-fixedSize()];
	    }

	    throw new NoSuchElementException();
	}

	public void reset ()
	{
	    pos = 1;		// First byte is the overflow flag
	}
    }
}
