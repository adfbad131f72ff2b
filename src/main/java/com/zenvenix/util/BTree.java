package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;
import com.zenvenix.Placement;

import java.io.PrintStream;

/**
* This class is an abstraction for B-tree access methods.  Keys are
* byte arrays; the concrete implementation is created by {@link #create}.
*
* <p>Two properties affect implementation choices made by the tree: fixed
* vs. variable-sized keys, and whether duplicate keys are allowed.  These
* are specified when a tree is created.
*/

public abstract class BTree implements IPersistent {
    /**
    * Specifies that the keys are of fixed size.
    * @see com.zenvenix.util.BTree#create
    */
    public final static int FIXED_SIZE_KEYS = 1;
    /**
    * Specifies that duplicate keys will be allowed in the tree.
    * @see com.zenvenix.util.BTree#create
    */
    public final static int DUPLICATE_KEYS = 2;
    /**
    * Create and return a new B-tree instance.
    * @param place Placement of the object.
    * @param keySize the size of the key, if the fixedSize flag is specified.
    * @param properties a bit-mask of constants that give hints about the keys
    * used within the tree.
    * @see #FIXED_SIZE_KEYS
    * @see #DUPLICATE_KEYS
    */
    public static BTree create(Placement place, int keySize, int properties) {
        // properties is a bit mask, for example FIXED_SIZE_KEYS | DUPLICATE_KEYS gives 3,
        // fixed-size keys with duplicates allowed. keySize applies when FIXED_SIZE_KEYS is set.
        // The tree returned is always a BTreeImpl.
        return new BTreeImpl(place, keySize, properties);
    }
    /**
    * Get the value corresponding to the key.
    * @param key The key to match
    * @return the value corresponding to the key.
    * @throws BTreeEntryNotFoundException if the key is not in the tree.
    */
    public abstract Object get(byte[] key) throws BTreeEntryNotFoundException;
    /**
    * Determine whether the key is in the index.
    * @param key key to test
    * @return true iff the index contains the key
    * @see #contains(byte[], Object)
    */
    public abstract boolean containsKey(final byte[] key);
    /**
    * Determine the presence of a particular key/value pair.
    * @param key the key to find
    * @param value the value to verify
    * @return true iff the value is associated with the key
    */
    public abstract boolean contains(final byte[] key, Object value);
    /**
    * Add a new value with the specified key, replacing any previous entry
    * if one already exists.
    * @param key this value will be found using this key
    * @param value the value added
    * @return the value it replaced or null if the key was unused
    */
    public abstract Object put(final byte[] key, Object value);
    /**
    * Insert a new key/value pair.  Its effect is only defined
    * if the specified key/value pair DOES NOT appear in the tree.
    */
    public abstract void insertKnownNewValue(final byte[] key, Object value);
    /**
    * Insert a new key/value pair <b>only if the key is not already in the map</b>.  
    * The return value is the other value if a duplicate was found, or null if
    * no duplicate key was found and the insert was successful.
    */
    public abstract Object insertUniqueKey(final byte[] key, Object value);
    /**
    * Get the number of key/value pairs in the tree.
    * @return the number of key/value pairs in this tree.
    */
    public abstract int size();
    /**
    * get a size estimate
    */
    public abstract int sizeEstimate();
    /**
    * Determine whether the tree maintains a size field.
    * @return true iff the tree maintains its size.
    * @see #size
    */
    public abstract boolean isSizeMaintained();
    /**
    * Set whether the tree maintains its size field.
    * @param maintain if true the tree will maintain its size field,
    * if false the tree will not maintain its size field.
    * @see #size
    * @see #isSizeMaintained
    */
    public abstract void maintainSize(final boolean maintain);
    /**
    * Delete the entry from the tree with the specified key.
    * @param key references the value to be deleted
    * @return the removed value
    */
    public abstract Object remove(byte[] key);
    /**
    * Delete the entry with the key/value pair specified.
    * @throws BTreeEntryNotFoundException if no entry was present with
    * the specified key and value.
    */
    public abstract void remove(byte[] key, Object value);
    /**
    * Remove all elements from the tree.
    */
    public abstract void clear();
    /**
    * Get an iterator for the key/value pairs in the tree.
    * @return an iterator over this node's keys and values.
    * @see BTreeIterator
    */
    public abstract BTreeIterator iterator();
    /**
    * Get an iterator starting at a particular position in the tree.
    * @param key The first key will be the first matching the key.
    * @return an iterator over entries greater or equal to key.
    * @see BTreeIterator
    */
    public abstract BTreeIterator iterator(final byte[] key);
    /**
    * get the first key in the tree.  Can be used with get(key) to
    * get the first element in the tree.
    */
    public abstract byte[] getFirstKey();
    /**
    * get the last key in the tree.  Can be used with get(key) to get the
    * last element in the tree.
    */
    public abstract byte[] getLastKey();
    // ====================================================================================
    /**
    * Get the size of the key(s) in this tree.
    * @return the size of the key(s) in this tree.
    * @see #FIXED_SIZE_KEYS
    */
    public abstract int getKeySize();
    /**
    * Determine whether the keys are of fixed size.
    * @return true iff all keys are same and specified size.
    * @see #FIXED_SIZE_KEYS
    */
    public abstract boolean hasFixedSizeKeys();
    /**
    * Determine whether this tree contains peers.
    */
    public abstract boolean getContainsPeers();
    /**
    * print statistics about the tree to the given stream.
    * This is useful in debugging a tree.
    *
    * @param ps PrintStream to use
    *
    */
    public abstract void printStats(PrintStream ps);
    /**
    * print the contents of the tree to the given stream.
    * This is useful in debugging a tree.
    *
    * @param ps PrintStream to use
    */
    public abstract void printContents(PrintStream ps);
    /**
    * check that all links are valid, anti-links exist, etc.
    */
    public abstract boolean checkValid(PrintStream ps);

    /**
     * Iterators snapshot this counter and throw ConcurrentModificationException when it changes.
     * This base version always returns 0, so a tree that keeps it never trips that check.
     */
    int getModifications() { return 0; }

    static {
        // Registers class info when the class is initialized. The string is this class's own fully
        // qualified name and must follow any rename or move.
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTree"));
    }
}
