package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;

import java.util.Iterator;

/**
 * An iterator over the entries of a B-tree in ascending key order, as returned by
 * BTree.iterator. It starts before the first entry: advance (or next) moves to an entry,
 * after which its key and value can be read. Used in a later transaction it finds its
 * place again; used after its transaction aborted it throws StaleIteratorException, and
 * after a change to the tree that it did not make, ConcurrentModificationException.
 */
public abstract class BTreeIterator implements Iterator
{
    /**
     * True if an entry follows the current one.
     */
    public abstract boolean hasNext();
    /**
     * Advances to the next entry and returns its value.
     */
    public abstract Object next();
    /**
     * Advances to the next entry.
     * @throws java.util.NoSuchElementException if there is none.
     */
    public abstract void advance();
    /**
     * The key of the current entry, in buf when it is long enough, otherwise in a new array.
     */
    public abstract byte[] currentKey(byte[] buf);
    /**
     * The value of the current entry.
     */
    public abstract Object currentValue();
    /**
     * Compares key with the key of the current entry: negative, zero or positive as key is
     * less than, equal to or greater than it.
     */
    public abstract int compareKey(byte[] key);
    /**
     * The bytes of the current key, one at a time.
     */
    public abstract ByteIterator currentKeyByteIterator();
    /**
     * Advances to the next entry whose key, a String key, contains substring; with
     * caseInsensitive the substring must be given in lower case.
     * @return false, with no entry left, when there is none.
     */
    public abstract boolean advanceToSubstringMatch(String substring, boolean caseInsensitive);
    /**
     * Removes the current entry from the tree; the iterator then continues with the entry that
     * followed it.
     */
    public abstract void remove();
}
