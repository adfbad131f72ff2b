package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ReferenceType;

import java.io.PrintStream;

/**
 * The B-tree that BTree.create returns. It holds the top node, the key type and the
 * reference type of its nodes, and works through the nodes (BTreeNode, BTreeLeafNode).
 *
 * <p>Every node is a persistent object of its own in the tree's cluster. A leaf holds keys
 * and references to the values, in key order, and is linked to the leaves beside it. A
 * non-leaf node holds one entry per child: a reference to the child and a copy of the first
 * key of the child's subtree. Every node but the top one is kept at least half full. With
 * duplicate keys, a run of equal keys may span several leaves.
 *
 * <p>Node references, value references and overflow key references are 8-byte references,
 * since an object location (page number and slot) does not fit in 4 bytes.
 */
public class BTreeImpl extends BTree implements IPersistentHooks
{
    /**
     * The nodes are sized to fit a page of this many bytes.
     */
    static final int PAGE_SIZE = 4096;
    /**
     * Prints a trace of node operations when set.
     */
    static boolean debug = false;

    /**
     * Field numbers 1 to 6 in initializeContents and flushContents are resolved against this
     * class info.
     */
    private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeImpl"));

    private BTreeNode top;
    /**
     * The enumerated values of the key type and of the nodes' reference type.
     */
    private int keyTypeValue;
    private int refTypeValue;
    /**
     * The properties given to create: FIXED_SIZE_KEYS and DUPLICATE_KEYS.
     */
    private int properties;
    /**
     * The number of entries, while sizeMaintained.
     */
    private int size;
    private boolean sizeMaintained;

    /**
     * The session and cluster of the tree; rebuilt in postInitializeContents after each load.
     */
    transient ObjectManager om;
    transient Cluster cluster;
    /**
     * Passed when references are resolved. Both reference types resolve by location alone, so
     * these stay 0.
     */
    transient int leafNodeAFTypecode;
    transient int nonLeafNodeAFTypecode;

    private transient KeyType keyType;
    private transient ReferenceType topNodeType;
    /**
     * Counts inserts, removals and clears, so that iterators notice changes they did not make.
     */
    private transient int modifications;

    private transient ObjectReference ref;
    public transient byte objectState;

    /**
     * Used when the persistence layer instantiates the tree. Fields are filled later by
     * initializeContents.
     */
    public BTreeImpl(ClassInfo info)
    {
    }

    /**
     * A new empty tree, made persistent at place at once. Fixed-size keys of up to 4 or 8
     * bytes are kept in the nodes; longer or variable-size keys keep their tail in a separate
     * array when they do not fit.
     */
    BTreeImpl(Placement place, int keySize, int properties)
    {
        this.properties = properties;
        if ((properties & FIXED_SIZE_KEYS) != 0 && keySize <= 4)
            keyType = KeyType.KEY_4BYTE;
        else if ((properties & FIXED_SIZE_KEYS) != 0 && keySize <= 8)
            keyType = KeyType.KEY_8BYTE;
        else
            keyType = KeyType.VARKEY_8BYTEREF;
        topNodeType = ReferenceType.REF_8BYTE_LOCAL;
        keyTypeValue = keyType.getEnumeratedValue();
        refTypeValue = topNodeType.getEnumeratedValue();
        sizeMaintained = true;

        // The tree is placed first: the nodes and overflow keys go into its cluster.
        ObjectStore.migrate(this, place, false);
        cluster = Cluster.of(this);
        om = (ObjectManager) cluster.getSession();
        top = newNode(BTreeNodeFactory.createTopNode(this));
    }

    // ==================================================================================
    // Persistence

    public void initializeContents(GenericObject genobj)
    {
        top = (BTreeNode) genobj.getClassField(1, classinfo);
        keyTypeValue = genobj.getIntField(2, classinfo);
        refTypeValue = genobj.getIntField(3, classinfo);
        properties = genobj.getIntField(4, classinfo);
        size = genobj.getIntField(5, classinfo);
        sizeMaintained = genobj.getBooleanField(6, classinfo);
    }

    public void flushContents(GenericObject genobj)
    {
        genobj.setClassField(1, top, classinfo);
        genobj.setIntField(2, keyTypeValue, classinfo);
        genobj.setIntField(3, refTypeValue, classinfo);
        genobj.setIntField(4, properties, classinfo);
        genobj.setIntField(5, size, classinfo);
        genobj.setBooleanField(6, sizeMaintained, classinfo);
    }

    public void clearContents()
    {
        top = null;
        size = 0;
    }

    public void postInitializeContents()
    {
        keyType = KeyType.getKeyType(keyTypeValue);
        topNodeType = ReferenceType.getReferenceType(refTypeValue);
        cluster = Cluster.of(this);
        om = (ObjectManager) cluster.getSession();
    }

    /**
     * The nodes and the overflow keys belong to the tree and are destroyed with it; the values
     * are not.
     */
    public void preDestroyPersistent()
    {
        fetch();
        destroyNodes(top);
    }

    public void preFlushContents()
    {}
    public void preClearContents()
    {}

    public final ObjectReference ODIgetRef() { return ref; }
    public final void ODIsetRef(ObjectReference newref) { ref = newref; }
    public final byte ODIgetState() { return objectState; }
    public final void ODIsetState(byte newobjectState) { objectState = newobjectState; }

    private void fetch()
    {
        if (objectState < 0) {
            ObjectStore.fetch(this);
        }
    }

    private void dirty()
    {
        if ((objectState & 2) != 0) {
            ObjectStore.dirty(this);
        }
    }

    // ==================================================================================
    // Properties used by the nodes and iterators

    BTreeNode getTop()
    {
        fetch();
        return top;
    }

    ReferenceType getTopNodeType()
    {
        fetch();
        return topNodeType;
    }

    KeyType getKeyType()
    {
        fetch();
        return keyType;
    }

    /**
     * The capacity of every node of this tree.
     */
    int getMaxNodeEntries()
    {
        return BTreeNode.maxEntries(getKeyType(), getTopNodeType());
    }

    /**
     * The nominal key size, for a node that is printing its keys; the tree is loaded already.
     */
    int getKeySizeInternal()
    {
        return keyType.size();
    }

    boolean getDuplicateKeys()
    {
        fetch();
        return (properties & DUPLICATE_KEYS) != 0;
    }

    int getModifications()
    {
        return modifications;
    }

    /**
     * Destroys a node that has been unlinked from the tree.
     */
    void deallocateNode(BTreeNode n)
    {
        ObjectStore.destroy(n);
    }

    // ==================================================================================
    // The BTree interface

    public Object get(byte[] key) throws BTreeEntryNotFoundException
    {
        fetch();
        int[] index = { 0 };
        BTreeLeafNode leaf = findFirst(key, index);
        if (!isKeyAt(leaf, index[0], key))
            throw new BTreeEntryNotFoundException();
        return leaf.getValue(index[0]);
    }

    public boolean containsKey(final byte[] key)
    {
        fetch();
        int[] index = { 0 };
        BTreeLeafNode leaf = findFirst(key, index);
        return isKeyAt(leaf, index[0], key);
    }

    /**
     * Values are matched by identity, through their object references; a value that is not
     * persistent is in no tree.
     */
    public boolean contains(final byte[] key, Object value)
    {
        fetch();
        if (value != null && !ObjectStore.isPersistent(value))
            return false;
        ObjectReference valueRef = value == null ? null : om.getObjRef(value, false);
        int[] index = { 0 };
        BTreeLeafNode leaf = findFirst(key, index);
        int i = index[0];
        // Walks the run of entries with this key, which may go on in the next leaves.
        while (leaf != null) {
            if (i == leaf.getNumEntries()) {
                leaf = leaf.getNextLeafRef().isNull() ? null : leaf.getNextLeaf();
                i = 0;
            } else if (leaf.compareKey(key, i) != 0) {
                return false;
            } else if (leaf.compareLeafEntry(key, true, valueRef, i)) {
                return true;
            } else {
                i++;
            }
        }
        return false;
    }

    /**
     * With duplicate keys, the first entry with the key gets the new value.
     */
    public Object put(final byte[] key, Object value)
    {
        fetch();
        checkKey(key);
        ObjectReference valueRef = valueReference(value);
        int[] index = { 0 };
        BTreeLeafNode leaf = findFirst(key, index);
        if (isKeyAt(leaf, index[0], key)) {
            Object old = leaf.getValue(index[0]);
            leaf.setValue(index[0], valueRef);
            return old;
        }
        insert(key, valueRef);
        return null;
    }

    public void insertKnownNewValue(final byte[] key, Object value)
    {
        fetch();
        checkKey(key);
        insert(key, valueReference(value));
    }

    public Object insertUniqueKey(final byte[] key, Object value)
    {
        fetch();
        checkKey(key);
        int[] index = { 0 };
        BTreeLeafNode leaf = findFirst(key, index);
        if (isKeyAt(leaf, index[0], key))
            return leaf.getValue(index[0]);
        insert(key, valueReference(value));
        return null;
    }

    /**
     * Exact, whether or not the size is maintained: without it the leaves are counted.
     */
    public int size()
    {
        fetch();
        if (sizeMaintained)
            return size;
        int count = 0;
        for (BTreeLeafNode leaf = firstLeaf(); leaf != null;
             leaf = leaf.getNextLeafRef().isNull() ? null : leaf.getNextLeaf()) {
            count += leaf.getNumEntries();
        }
        return count;
    }

    /**
     * The size when it is maintained; otherwise the product of the entry counts along the
     * leftmost path, which reads one node per level.
     */
    public int sizeEstimate()
    {
        fetch();
        if (sizeMaintained)
            return size;
        int estimate = 1;
        BTreeNode node = top;
        while (true) {
            estimate *= node.getNumEntries();
            if (node.getIsLeaf() || estimate == 0)
                return estimate;
            node = node.getChildNode(0);
        }
    }

    public boolean isSizeMaintained()
    {
        fetch();
        return sizeMaintained;
    }

    /**
     * Turning maintenance on counts the entries once.
     */
    public void maintainSize(final boolean maintain)
    {
        fetch();
        if (maintain == sizeMaintained)
            return;
        int count = maintain ? size() : 0;
        dirty();
        size = count;
        sizeMaintained = maintain;
    }

    /**
     * @return the removed value, or null when no entry has the key.
     */
    public Object remove(byte[] key)
    {
        fetch();
        int[] index = { 0 };
        BTreeLeafNode leaf = findFirst(key, index);
        if (!isKeyAt(leaf, index[0], key))
            return null;
        Object value = leaf.getValue(index[0]);
        removeEntry(key, false, null);
        return value;
    }

    /**
     * The value is matched by identity, through its object reference.
     */
    public void remove(byte[] key, Object value)
    {
        fetch();
        if (value != null && !ObjectStore.isPersistent(value))
            throw new BTreeEntryNotFoundException();
        removeObjRef(key, value == null ? null : om.getObjRef(value, false));
    }

    /**
     * Removes the entry with the key whose value has the object reference value.
     */
    void removeObjRef(byte[] key, ObjectReference value)
    {
        fetch();
        if (!removeEntry(key, true, value))
            throw new BTreeEntryNotFoundException();
    }

    /**
     * Removes the first entry with the key, without reading its value.
     */
    void removeNoReturn(byte[] key)
    {
        fetch();
        if (!removeEntry(key, false, null))
            throw new BTreeEntryNotFoundException();
    }

    public void clear()
    {
        fetch();
        destroyNodes(top);
        dirty();
        top = newNode(BTreeNodeFactory.createTopNode(this));
        size = 0;
        modifications++;
    }

    public BTreeIterator iterator()
    {
        fetch();
        return new BTreeIteratorImpl(this);
    }

    public BTreeIterator iterator(final byte[] key)
    {
        fetch();
        return new BTreeIteratorImpl(this, key);
    }

    public byte[] getFirstKey()
    {
        BTreeLeafNode leaf = firstLeaf();
        return leaf.getNumEntries() == 0 ? null : leaf.getKey(0, null);
    }

    public byte[] getLastKey()
    {
        fetch();
        BTreeNode node = top;
        while (!node.getIsLeaf()) {
            node = node.getChildNode(node.getNumEntries() - 1);
        }
        int n = node.getNumEntries();
        return n == 0 ? null : node.getKey(n - 1, null);
    }

    /**
     * The nominal size of a key in the nodes: the whole key for fixed-size keys, the part kept
     * in the node for variable-size keys.
     */
    public int getKeySize()
    {
        return getKeyType().size();
    }

    public boolean hasFixedSizeKeys()
    {
        fetch();
        return (properties & FIXED_SIZE_KEYS) != 0;
    }

    /**
     * The tree keeps no peer objects.
     */
    public boolean getContainsPeers()
    {
        return false;
    }

    /**
     * Prints the tree's properties and, for each level from the top, the number of nodes and
     * entries and how full the nodes are. It reads every node.
     */
    public void printStats(PrintStream ps)
    {
        fetch();
        int levels = 1;
        for (BTreeNode node = top; !node.getIsLeaf(); node = node.getChildNode(0))
            levels++;
        int[] nodes = new int[levels];
        long[] entries = new long[levels];
        countNodes(top, 0, nodes, entries);
        int max = getMaxNodeEntries();
        ps.println("BTree: " + keyType + ", " + topNodeType + ", " + max + " entries per node, " +
                   ((properties & DUPLICATE_KEYS) != 0 ? "duplicate keys" : "unique keys") +
                   ", size " + size() + (sizeMaintained ? " (maintained)" : ""));
        for (int level = 0; level < levels; level++) {
            ps.println("Level " + level + ": " + nodes[level] + (level == levels - 1 ? " leaves, " : " nodes, ") +
                       entries[level] + " entries, " + (100 * entries[level] / ((long) nodes[level] * max)) + "% full");
        }
    }

    private static void countNodes(BTreeNode node, int level, int[] nodes, long[] entries)
    {
        int n = node.getNumEntries();
        nodes[level]++;
        entries[level] += n;
        if (!node.getIsLeaf()) {
            for (int i = 0; i < n; i++) {
                countNodes(node.getChildNode(i), level + 1, nodes, entries);
            }
        }
    }

    public void printContents(PrintStream ps)
    {
        getTop().printContents(ps, 0);
    }

    /**
     * Checks key order, the links between leaves, the fill of the nodes, the node classes and
     * the size; prints each fault found to ps.
     */
    public boolean checkValid(PrintStream ps)
    {
        return getTop().checkValid(ps, null);
    }

    // ==================================================================================
    // Search

    /**
     * The leaf and index (in index[0]) of the first entry whose key is not less than key. When
     * every key is less, the index is one past the last entry of the last leaf.
     */
    private BTreeLeafNode findFirst(byte[] key, int[] index)
    {
        BTreeNode node = top;
        while (!node.getIsLeaf()) {
            node = node.getChildNode(firstChild(node, key));
        }
        BTreeLeafNode leaf = (BTreeLeafNode) node;
        int i = countLess(leaf, key);
        // Past the end of the leaf the next leaf starts with a greater or equal key.
        if (i == leaf.getNumEntries() && !leaf.getNextLeafRef().isNull()) {
            leaf = leaf.getNextLeaf();
            i = 0;
        }
        index[0] = i;
        return leaf;
    }

    private static boolean isKeyAt(BTreeNode leaf, int index, byte[] key)
    {
        return index < leaf.getNumEntries() && leaf.compareKey(key, index) == 0;
    }

    /**
     * The number of entries of node whose key is less than key.
     */
    private static int countLess(BTreeNode node, byte[] key)
    {
        int lo = 0, hi = node.getNumEntries();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (node.compareKey(key, mid) > 0) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * The number of entries of node whose key is less than or equal to key.
     */
    private static int countLessOrEqual(BTreeNode node, byte[] key)
    {
        int lo = 0, hi = node.getNumEntries();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (node.compareKey(key, mid) >= 0) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * In a non-leaf node, the first child that may hold key: the last child whose first key is
     * less than key (with duplicates, it may end with the key), or child 0.
     */
    private static int firstChild(BTreeNode node, byte[] key)
    {
        int n = countLess(node, key);
        return n > 0 ? n - 1 : 0;
    }

    /**
     * In a non-leaf node, the last child that may hold key: the last child whose first key is
     * less than or equal to key, or child 0.
     */
    private static int lastChild(BTreeNode node, byte[] key)
    {
        int n = countLessOrEqual(node, key);
        return n > 0 ? n - 1 : 0;
    }

    private BTreeLeafNode firstLeaf()
    {
        fetch();
        BTreeNode node = top;
        while (!node.getIsLeaf()) {
            node = node.getChildNode(0);
        }
        return (BTreeLeafNode) node;
    }

    // ==================================================================================
    // Insert

    /**
     * A fixed-size key must fit the node's key slot, trailing zero bytes aside.
     */
    private void checkKey(byte[] key)
    {
        if (keyType instanceof KeyFixedSizeType && BTreeNode.keyLength(key) > keyType.size())
            throw new IllegalArgumentException("Key " + BTreeNode.keyToString(key) + " is longer than " + keyType.size() + " bytes");
    }

    /**
     * The reference of a value to store; a transient value is made persistent in the tree's
     * cluster, since the leaf holds its location.
     */
    private ObjectReference valueReference(Object value)
    {
        if (value == null)
            return null;
        if (!ObjectStore.isPersistent(value))
            ObjectStore.migrate(value, cluster, false);
        return om.getObjRef(value, false);
    }

    /**
     * Makes a new node persistent in the tree's cluster, so that it can be referenced at once.
     */
    private BTreeNode newNode(BTreeNode node)
    {
        ObjectStore.migrate(node, cluster, false);
        return node;
    }

    private void insert(byte[] key, ObjectReference value)
    {
        BTreeNode sibling = insert(top, key, value);
        if (sibling != null) {
            // The top node split: a new top gets the old one and its new sibling as children.
            // It becomes the top first, since linking a leaf checks against the top.
            BTreeNode oldTop = top;
            BTreeNode newTop = newNode(BTreeNodeFactory.createNode(this, oldTop, false));
            newTop.setChildrenAreLeaves(oldTop.getIsLeaf());
            dirty();
            top = newTop;
            newTop.insert(null, om.getObjRef(oldTop, false), 0);
            newTop.insert(null, om.getObjRef(sibling, false), 1);
        }
        if (sizeMaintained) {
            dirty();
            size++;
        }
        modifications++;
    }

    /**
     * Inserts the entry into the subtree of node, after any entries with an equal key.
     * @return the new right sibling of node when node had to split, or null.
     */
    private BTreeNode insert(BTreeNode node, byte[] key, ObjectReference value)
    {
        if (node.getIsLeaf()) {
            int index = countLessOrEqual(node, key);
            if (node.insert(key, value, index))
                return null;
            BTreeNode sibling = split(node);
            insertInHalf(node, sibling, key, value, index);
            return sibling;
        }
        int index = lastChild(node, key);
        BTreeNode child = node.getChildNode(index);
        BTreeNode newChild = insert(child, key, value);
        // A key inserted first in the child changes the key the node keeps for it.
        updateKey(node, index, child);
        if (newChild == null)
            return null;
        // A non-leaf node copies the key of the new child from the child itself.
        ObjectReference childRef = om.getObjRef(newChild, false);
        if (node.insert(null, childRef, index + 1))
            return null;
        BTreeNode sibling = split(node);
        insertInHalf(node, sibling, null, childRef, index + 1);
        return sibling;
    }

    /**
     * Moves the upper half of the full node's entries to a new sibling, which is returned.
     * The sibling is linked to the other leaves when its parent takes it in.
     */
    private BTreeNode split(BTreeNode node)
    {
        BTreeNode sibling = newNode(BTreeNodeFactory.createNode(this, node, node.getIsLeaf()));
        sibling.setChildrenAreLeaves(node.getChildrenAreLeaves());
        int n = node.getNumEntries();
        node.moveEntries(n / 2, sibling, 0, n - n / 2);
        return sibling;
    }

    /**
     * Inserts at the index that the entry had in node before node split.
     */
    private static void insertInHalf(BTreeNode node, BTreeNode sibling, byte[] key, ObjectReference value, int index)
    {
        int half = node.getNumEntries();
        boolean done = (index <= half) ? node.insert(key, value, index)
                                       : sibling.insert(key, value, index - half);
        BTreeNode.odiAssert(done, "Split node is full");
    }

    /**
     * Copies the first key of the child into the parent's entry for it, when they differ.
     */
    private static void updateKey(BTreeNode parent, int index, BTreeNode child)
    {
        if (child.getNumEntries() == 0)
            return;
        int keySize = parent.KEYTYPE().size();
        for (int i = 0; i < keySize; i++) {
            if (parent.keys[index * keySize + i] != child.keys[i]) {
                parent.updateKey(index, child);
                return;
            }
        }
    }

    // ==================================================================================
    // Remove

    /**
     * Removes the first entry with the key, and with the value reference when matchValue.
     * @return false when there is no such entry.
     */
    private boolean removeEntry(byte[] key, boolean matchValue, ObjectReference value)
    {
        if (!remove(top, key, matchValue, value))
            return false;
        // A non-leaf top left with one child gives way to that child.
        while (!top.getIsLeaf() && top.getNumEntries() == 1) {
            BTreeNode oldTop = top;
            dirty();
            top = oldTop.getChildNode(0);
            deallocateNode(oldTop);
        }
        if (sizeMaintained) {
            dirty();
            size--;
        }
        modifications++;
        return true;
    }

    /**
     * Removes the entry from the subtree of node, trying in key order each child whose range
     * may hold the key, and keeps the children at least half full.
     */
    private boolean remove(BTreeNode node, byte[] key, boolean matchValue, ObjectReference value)
    {
        if (node.getIsLeaf()) {
            BTreeLeafNode leaf = (BTreeLeafNode) node;
            for (int i = countLess(leaf, key); i < leaf.getNumEntries(); i++) {
                if (leaf.compareKey(key, i) != 0)
                    return false;
                if (!matchValue || leaf.compareValue(i, value, key)) {
                    leaf.remove(i);
                    return true;
                }
            }
            return false;
        }
        int last = lastChild(node, key);
        for (int i = firstChild(node, key); i <= last; i++) {
            if (remove(node.getChildNode(i), key, matchValue, value)) {
                rebalance(node, i);
                return true;
            }
        }
        return false;
    }

    /**
     * After a removal below the child at index: a child left with fewer than half the entries
     * a node holds borrows one from a sibling that has more, or else merges with a sibling.
     * The parent's keys are brought up to date.
     */
    private void rebalance(BTreeNode parent, int index)
    {
        BTreeNode child = parent.getChildNode(index);
        int min = getMaxNodeEntries() / 2;
        if (child.getNumEntries() >= min) {
            updateKey(parent, index, child);
            return;
        }
        BTreeNode left = index > 0 ? parent.getChildNode(index - 1) : null;
        BTreeNode right = index + 1 < parent.getNumEntries() ? parent.getChildNode(index + 1) : null;
        if (left != null && left.getNumEntries() > min) {
            left.moveEntries(left.getNumEntries() - 1, child, 0, 1);
            updateKey(parent, index, child);
        } else if (right != null && right.getNumEntries() > min) {
            right.moveEntries(0, child, child.getNumEntries(), 1);
            updateKey(parent, index, child);
            updateKey(parent, index + 1, right);
        } else if (left != null) {
            // Removing the emptied child from the parent also unlinks and destroys it.
            child.moveEntries(0, left, left.getNumEntries(), child.getNumEntries());
            parent.remove(index);
        } else {
            right.moveEntries(0, child, child.getNumEntries(), right.getNumEntries());
            parent.remove(index + 1);
            updateKey(parent, index, child);
        }
    }

    /**
     * Destroys node, its subtree and the overflow keys of its leaves.
     */
    private void destroyNodes(BTreeNode node)
    {
        int n = node.getNumEntries();
        if (node.getIsLeaf()) {
            int keySize = node.KEYTYPE().size();
            for (int i = 0; i < n; i++) {
                node.KEYTYPE().destroy(node.keys, i * keySize, true, this);
            }
        } else {
            for (int i = 0; i < n; i++) {
                destroyNodes(node.getChildNode(i));
            }
        }
        deallocateNode(node);
    }
}
