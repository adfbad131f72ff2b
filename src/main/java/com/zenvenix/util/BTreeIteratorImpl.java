package com.zenvenix.util;

import com.zenvenix.ExternalReference;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.Transaction;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/*
The implementation of BTreeIterator.  The BTree and the current BTreeNode
are also held through external references, so that they can be re-fetched
when the iterator is used in a later transaction.
*/ 

public final class BTreeIteratorImpl extends BTreeIterator
{
  private BTreeImpl btree;
  /**
   * With nodeRef, lets checkStale re-fetch btree and node in a later transaction.
   */
  private ExternalReference btreeRef = new ExternalReference();
  /**
   * Snapshot of the tree's counter, checked in checkStale. remove() refreshes it after its own
   * change so the iterator stays usable.
   */
  private int modifications; 
  private BTreeNode node; 
  private ExternalReference nodeRef = new ExternalReference();
  /**
   * -1 means before the first entry. advance increments before any read.
   */
  private int index = -1;
  /**
   * True from remove until the next advance. checkValid rejects currentKey and currentValue in
   * between.
   */
  private boolean removed = false;
  private byte[] keyBuffer1;
  private byte[] keyBuffer2;
  private byte[] matchBuffer;
  private Transaction lastTransaction;
  private BTreeNode.KeyByteIterator currentKeyByteIterator;

  public boolean hasNext()
  {
    checkStale();
    return hasNextInternal();
  }
  private int n_advances = 0;
  public Object next()
  {
    advance();
    return currentValue();
  }
  public byte[] currentKey(byte[] rval)
  {
    checkValid();
    return node.getKey(index, rval);
  }			
  public int compareKey(byte[] key)
  {
    checkValid();
    return node.compareKey(key, index);
  }
  public ByteIterator currentKeyByteIterator()
  {
    checkValid();
    if (currentKeyByteIterator == null) {
      currentKeyByteIterator = node.keyByteIterator(index);
    } else {
      currentKeyByteIterator.reset(node, index);
    }
    return currentKeyByteIterator;
  }
  public Object currentValue()
  {
    checkValid();
    return node.getValue(index);
  }
  public void advance()
  {
    checkStale();
    if (node == null) throw new NoSuchElementException("No next element in iterator.");
    index++;
    removed = false;
    // Past the end of this leaf, move to the next leaf at index 0. With no next leaf,
    // NoSuchElementException is thrown with index left past the end.
    if (index < node.getNumEntries()) return;
    else {
      // go to the next Leaf node
      if (((BTreeLeafNode)node).getNextLeafRef().isNull()) throw new NoSuchElementException("No next element in iterator.");
      else setNode(((BTreeLeafNode)node).getNextLeaf());
    }
    index = 0;
  }
  public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive)
  {
    checkStale();
    char[] chars = substring.toCharArray();
    int bytesLen = ObjectAccess.UTF8Length(chars, chars.length);
    if (matchBuffer == null || matchBuffer.length != bytesLen) {
      matchBuffer = new byte[bytesLen];
    }
    ObjectAccess.encodeString(matchBuffer, 0, chars, chars.length);
    removed = false;
    BTreeNode n = node;
    int i = index;

    boolean found = false;
    while(n != null && !found) {
      // The search starts after the current entry, and i = -1 scans a new leaf from its start.
      // With no match, n ends null, so hasNext then returns false.
      i = n.findSubstringMatch(i+1, matchBuffer, caseInsensitive);
      if(i < n.getNumEntries()) {
        found = true;
      } else {
        n = ((BTreeLeafNode)n).getNextLeaf();
        i = -1;
      }
    }
    setNode(n);
    index = i;
    return found;
  }
  int n_removes = 0;
  public void remove()
  {
    checkValid();
    if (keyBuffer1 == null) {
      keyBuffer1 = new byte[btree.getKeySize()];
      keyBuffer2 = new byte[btree.getKeySize()];
    }

    byte[] lastKey = node.getKey(index, keyBuffer1);
    // keep track of node & index of last removed node, to help us
    // locate the continuation after remove on a duplicates-allowed tree
    BTreeNode lastNode = node;
    int lastIndex = index;

    ObjectReference lastRemoved = null;
    try {
      // In a duplicates tree the key alone is not unique, so the entry is identified by its
      // value's object reference. If the value cannot be found, lastRemoved stays null and the
      // substitute path below is taken.
      lastRemoved = btree.getDuplicateKeys() ? btree.om.getObjRef(node.getValue(index), false) : null;
    } catch (ObjectNotFoundException e) {
    }

    byte[] nextKey = null;
    Object nextValue = null;
    int nEquivalentKeysToSkip = 0;
    // node and index may not stay valid across the removal. So the next key, and value when
    // possible, is remembered and re-found by search afterwards.
    if (hasNextInternal()) {
      // remember next key & value before removal
      advance();
      nextKey = node.getKey(index, keyBuffer2);
      if (btree.getDuplicateKeys()) {
        try {
          nextValue = node.getValue(index);
        } catch (ObjectNotFoundException e) {
          // The next value cannot be resolved.  If it has the same key as
          // the removed entry, count how many equal-key entries precede the
          // removed one, so the position can be restored after the removal.
          if (compareKey(lastKey) == 0) {
            // For example, removing the second of three equal keys counts nEquivalentKeysToSkip =
            // 1, the one equal key before it.
            reset(nextKey, false, null);
            advance();
            while (node != lastNode || index != lastIndex) {
              nEquivalentKeysToSkip++;
              advance();
            }
          }
        }
      }
    }
    try {
      if (btree.getDuplicateKeys()) {
        if (lastRemoved != null) {
          // Ask the tree to remove it
          btree.removeObjRef(lastKey, lastRemoved);
        } else {
          // The value could not be referenced: store a reference to the
          // tree itself in its place, then remove the entry by that value
          lastNode.setValue(lastIndex, btree.om.getObjRef(btree, false));
          btree.remove(lastKey, btree);
        }
      } else btree.removeNoReturn(lastKey);
    } catch (BTreeEntryNotFoundException bteee) {
      // The entry was read just above, so not finding it is treated as an internal error.
      BTreeNode.odiAssert(false,"Entry not found");
    }
    removed = true;
    // Resync so this iterator's own removal does not raise ConcurrentModificationException.
    modifications = btree.getModifications(); 

    // reset to the entry that followed the removed one
    if (nextKey == null) {
      // Nothing followed the removed entry, so hasNext now returns false.
      setNode(null);
    } else if (nextValue == null) {
      reset(nextKey, false, null);
      while(nEquivalentKeysToSkip-- > 0) {
        advance();
      }
      removed = true;
    } else {
      // With duplicates, matching the remembered value's reference lands on that exact entry among
      // equal keys.
      reset(nextKey, btree.getDuplicateKeys(), nextValue);
    }
  }

  BTreeIteratorImpl(BTreeImpl btree) {
    init(btree);
    // Start at the leftmost leaf by always taking child 0. index stays -1.
    setNode(btree.getTop());
    while (!node.getIsLeaf()) {
      setNode(node.getChildNode(0));
    }
  }

  BTreeIteratorImpl(BTreeImpl btree, byte[] key) {
    init(btree);
    reset(key, false, null);
  }

  private void init(BTreeImpl btree) {
    setBtree(btree);
    modifications = btree.getModifications();
    lastTransaction = Transaction.current();
  }

  private void reset(byte[] key, boolean usePhysicalMatch, Object value) {
    setNode(btree.getTop());
    while (!node.getIsLeaf()) {
      int i = node.find(key, null, BTreeNode.FIND_LESS_THAN_EQUAL);
      // A negative find result is clamped to the first child.
      if (i < 0) i = 0;
      setNode(node.getChildNode(i));
    }
    if (usePhysicalMatch) {
      index = node.find(key, btree.om.getObjRef(value, false), BTreeNode.FIND_GREATER_THAN_EQUAL);
    } else {
      index = node.find(key, BTreeNode.FIND_GREATER_THAN_EQUAL);
    }
    if (!usePhysicalMatch && btree.getDuplicateKeys()) {
      // we cannot use find() to position us on the first equivalent
      // key in a duplicates-allowed tree; thus, following the search 
      // above, traverse backwards to make sure we're on the first
      // key equal to ${key}

      while (true) {
        if (index != 0) {
          if (node.compareKey(key, index - 1) == 0) {
            index--;
            continue;
          }
          break;
        }
        // at the start of this leaf: continue in the previous leaf
        // if its last entry still has an equal key

        BTreeLeafNode leafNode = (BTreeLeafNode) node;
        BTreeLeafNode prev = leafNode.getPrevLeaf();
        if (prev == null) break;
        int numEntries = prev.getNumEntries();
        if (prev.compareKey(key, numEntries-1) != 0) break;
        // advance ptr to last entry of the previous node
        setNode(prev);
        index = numEntries - 1;
      }
    }

    // set the position before the first item, so that advance() will
    // trip on the first entry
    index--;
  }

  private void checkStale() {
    // An aborted transaction invalidates the iterator. After a commit, btree and node are
    // re-fetched in the current transaction through the external references.
    if (lastTransaction.isAborted()) throw new StaleIteratorException();
    if (!lastTransaction.isActive()) {
      lastTransaction = Transaction.current();
      btree = (BTreeImpl)btreeRef.getObject();
      node = (BTreeNode)nodeRef.getObject();
    }
    if (btree.getModifications() != modifications) 
      throw new ConcurrentModificationException("The associated collection was modified while iterating.");
  }
  private void checkValid() {
    checkStale();

    // not positioned on an entry, or the entry was removed
    if ((removed == true) || (index < 0) || (node == null)) {
      throw new IllegalStateException("The next method hasn't been called, or this element was removed");
    }
  }
  private boolean hasNextInternal() {
    // True if this leaf has more entries or a next leaf exists.
    return (node != null
      && ((index + 1) < node.getNumEntries()
        || node.getIsLeaf() && !((BTreeLeafNode) node).getNextLeafRef().isNull()));
  }

  // Also keep an external reference, so the object can be re-fetched
  // in a later transaction (see checkStale).
  private void setBtree(BTreeImpl btree) {
    this.btree = btree;
    ObjectManager.setExtRef(btree, btreeRef, true);
  }

  private void setNode(BTreeNode node) {
    this.node = node;
    ObjectManager.setExtRef(node, nodeRef, true);
  }
}
