package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/***************************************************************
 * This class implements the nodes of the BTree. Each node is
 * either a leaf node or a non-leaf node. Leaf nodes point to
 * the data entries that are stored under a given key. Non-leaf
 * nodes point to lower level nodes of the BTree and so define
 * ranges of key values.
 */

public abstract class BTreeNode implements IPersistent {

// Static Variables

    static int MIN_MAX_ENTRIES = 100; // minimum number of entries a node can have

    static final int FIND_LESS_THAN_EQUAL	= 1;
    static final int FIND_EQUAL				= 2;
    static final int FIND_GREATER_THAN_EQUAL= 3;
    static final int FIND_GREATER_THAN		= 4;

    /**
     * The count is a short, which caps a node at Short.MAX_VALUE entries.
     */
    protected short numEntries = 0;

    // Reference to B-Tree itself
    protected BTreeImpl btree;
    protected byte[] keys;
    /**
     * values runs parallel to keys: values[i] belongs to the key at byte offset i * keySize.
     */
    protected Reference[] values;
    protected boolean childrenAreLeaves;

    private transient ReferenceType referenceTypeTransient;
    private transient KeyType keyTypeTransient;
    private static final int HEADER_SIZE = 15;
    /**
     * A negative value means the capacity has not been computed yet. maxEntries() fills it in on
     * first use and caches it.
     */
    transient short maxEntries = Short.MIN_VALUE;
    private transient ObjectReference ref;
    public transient byte objectState;

    abstract ReferenceType REFTYPE();
    abstract KeyType KEYTYPE();

    public BTreeNode(BTreeImpl btree) {
        this.btree = btree;
    }

    public BTreeNode(ClassInfo classInfo) {
    }

    public BTreeNode() {
    }

    protected BTreeNode init() {
        keys = new byte[maxEntries() * KEYTYPE().size()];
        values = REFTYPE().getEmptyArray(maxEntries());
        return this;
    }

    ReferenceType nonLeafChildRefType() {
        return REFTYPE();
    }

    ReferenceType leafChildRefType() {
        return REFTYPE().childLeafType();
    }

    int headerSize() { return HEADER_SIZE; }

    static short maxEntries(KeyType keyType, ReferenceType refType) {
        return computeMaxEntries(keyType.size(), refType.size(), HEADER_SIZE, BTreeImpl.PAGE_SIZE);
    }

    short maxEntries() {
        if (maxEntries < 0) {
            maxEntries = maxEntries(KEYTYPE(), REFTYPE());
        }
        return maxEntries;
    }

    /**
     * The node capacity is derived from the page size. Example: with a 4096-byte page, the 15-byte
     * header, 8-byte keys and 8-byte references, (4096 - 15) / 16 = 255 entries, which is then
     * rounded down to 254.
     */
    private static short computeMaxEntries(int keySize, int refSize, int headerSize, int pageSize) {
        int sizeSum = keySize + refSize;
        int entries = (pageSize - headerSize)/sizeSum;

        // If a single page holds fewer than MIN_MAX_ENTRIES entries, the count is recomputed as if
        // the node spanned two pages. If even that yields no more than MIN_MAX_ENTRIES, the
        // assertion fails.
        if (entries < MIN_MAX_ENTRIES) {
            entries = (2 * pageSize - headerSize)/sizeSum;
            odiAssert(entries > MIN_MAX_ENTRIES, "Too few entries");
            }
        // The count must fit in a short, because numEntries and maxEntries are shorts.
        odiAssert(entries <= Short.MAX_VALUE, "Too many entries");

        // Ensure we always get an even number
        entries = (entries/2)*2;

        return (short)entries;
    }

    static Field[] getDynamicFields(ReferenceType refType, KeyType keyType) {
        return new Field[] {
                                Field.createByteArray("keys",1).makeEmbedded(maxEntries(keyType, refType)*keyType.size()),
                                Field.createReferenceArray("values",1, refType).makeEmbedded(maxEntries(keyType, refType))
                           };
    }

    static ClassInfo getClassInfo(String className, Field[] fields) {

        ClassInfo classinfo = (ClassInfo)classInfos.get(className);
        if (classinfo == null) {
            // This locks the BTreeNode class object. That is the same monitor the static
            // synchronized createClassInfo holds, so calling it from inside this block re-enters
            // the lock instead of blocking.
            synchronized (BTreeNode.class) {
                // The following looks redundant, but this
                // classInfos.get could have suceeded on another
                // thread and didn't get picked up by the
                // previous test for classinfo==null .
                classinfo = (ClassInfo)classInfos.get(className);
                if (classinfo == null) {
                    classinfo = createClassInfo(className, fields);
                    classInfos.put(className, classinfo);
                }
            }
        }

        return classinfo;
    }

    static ClassInfo getClassInfo(String className, ReferenceType refType, KeyType keyType) {
        return getClassInfo(className, getDynamicFields(refType, keyType));
    }

    static ClassInfo getClassInfo(Class clazz, ReferenceType refType, KeyType keyType) {
        return getClassInfo(clazz.getName(), refType, keyType);
    }

    abstract ClassInfo getClassInfo();

    private static synchronized ClassInfo createClassInfo(String className, Field[] fields) {
        // Note: ClassInfo.register returns the registered (and possibly updated) ClassInfo object.
        ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic(className, fields));
        if (BTreeImpl.debug) {

            System.out.println("[BTREE.DEBUG] createClassInfo: ClassInfo for " + className + " = " +
                                classinfo + "; Fields: " + printFields(fields));
        }
        return classinfo;
    }

    private static StringBuffer printFields(Field[] fs) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < fs.length; i++) {
            buf.append(";" + fs[i].getName() + "(type=" + fs[i].getType() + ")");
        }
        return buf;
    }
// Non Abstract Methods

    private static final ClassInfo myOdiClassInfoInstance;
    private static final Field[] fields = {
                                                Field.createShort("numEntries"),
                                                Field.createClass("btree", "com.zenvenix.util.BTreeImpl"),
                                                Field.createBoolean("childrenAreLeaves"),
                                          };


    /**
     * The fixed fields are read against this class's own ClassInfo. The embedded key and value
     * arrays are read against the subclass's ClassInfo. In both cases the field numbers count from
     * 1 in declaration order, and they must match flushContents.
     */
    public void initializeContents(GenericObject genobj) {
        numEntries = genobj.getShortField(1, BTreeNode.myOdiClassInfoInstance);
        btree = (BTreeImpl)genobj.getClassField(2, BTreeNode.myOdiClassInfoInstance);
        childrenAreLeaves = genobj.getBooleanField(3, BTreeNode.myOdiClassInfoInstance);
        keys = (byte[]) genobj.getEmbeddedArrayField(1, getClassInfo(), new byte[maxEntries()*KEYTYPE().size()]);
        values = genobj.getEmbeddedLazyReferenceArrayField(2, getClassInfo(), maxEntries(), REFTYPE());
    }


    public void flushContents(GenericObject genobj) {
        genobj.setShortField(1, numEntries, BTreeNode.myOdiClassInfoInstance);
        genobj.setClassField(2, btree, BTreeNode.myOdiClassInfoInstance);
        genobj.setBooleanField(3, childrenAreLeaves, BTreeNode.myOdiClassInfoInstance);
        genobj.setEmbeddedArrayField(1, keys, getClassInfo());
        genobj.setEmbeddedLazyReferenceArrayField(2, values, getClassInfo(), REFTYPE());
    }


    /**
     * Dropping these references leaves a cleared node pointing at no other node or key data.
     */
    public void clearContents() {
        // Ensure that entries aren't left referencing deleted
        // data.
        numEntries = 0;
        btree = null;
        keys = null;
        values = null;
    }

    public final ObjectReference ODIgetRef() { return ref; }

    public final void ODIsetRef(ObjectReference newref) {ref = newref;}

    public final byte ODIgetState() { return objectState; }

    public final void ODIsetState(byte newobjectState) {objectState = newobjectState;}


    protected final void fetch() {
        // A negative state means the persistent fields are not loaded yet. Every method that reads
        // keys, values or numEntries calls this first.
        if( objectState < 0) {
            ObjectManager.fetch( this );
        }
    }
    protected final void dirty() {
        // The object manager is told about a change only when bit 2 of the state is set.
        if( (objectState & 2) != 0) {
            ObjectManager.dirty( this );
        }
    }


    protected void copyEntries(int startIndex, BTreeNode dest, int destIndex, int length) {
        fetch();

        // Make sure all keys and values are initialized in the destination node.
        ObjectStore.dirty(dest);
        // Only the source range is checked. The caller must ensure the destination has room for
        // length entries at destIndex.
        odiAssert(startIndex+length <= numEntries, "Bad index");

        int keySize = KEYTYPE().size();
        // keys is a flat array in which entry i starts at byte i * keySize. System.arraycopy
        // behaves correctly when dest is this node and the ranges overlap, which is how entries
        // are shifted in place.
        System.arraycopy(keys, startIndex*keySize, dest.keys, destIndex*keySize, length*keySize);
        copyValues(startIndex, dest, destIndex, length);
    }

    protected void copyValues(int startIndex, BTreeNode dest, int destIndex, int length) {
        System.arraycopy(values, startIndex, dest.values, destIndex, length);
    }

    protected void nullValues(int startIndex, int length) {
        int end = startIndex + length;
        for (int i = startIndex; i < end; i++) {
            values[i] = REFTYPE().NULL();
        }
    }

    protected int compareKey(byte[] key, int index ) {
        fetch();
        if (index < numEntries) {
            int keySize = KEYTYPE().size();
            return KEYTYPE().compare(key, keys, index*keySize, btree);
        } else if (index == numEntries) {
            // A key compared against the slot just past the last entry counts as greater. Binary
            // search can probe this slot without reading unused storage.
            return 1;
        } else {
            throw new FatalInternalException("Bad index");
        }
    }

    protected int compareKey(int index1, BTreeNode btn, int index2) {
        fetch();
        if ((index1 >= numEntries) || (index2 >= btn.getNumEntries())) {
            throw new FatalInternalException("Bad index");
        }
        int keySize = KEYTYPE().size();
        // Make sure all other node's keys are initialized when we need to compare them
        ObjectStore.fetch(btn);
        return KEYTYPE().compare(keys, index1*keySize, btn.keys, index2*keySize, btree);
    }

    int findSubstringMatch(int index, byte[] substring, boolean ignoreCase) {
        fetch();
        while (index < numEntries) {
            if (KEYTYPE().substringMatch(keys, index*KEYTYPE().size(), substring, ignoreCase, btree)) {
                return index;
            } else {
                index++;
            }
        }
        return index;
    }

    /**
     * Indicate whether the child node at the given index holds an entry with the
     * given key and value. If the key is null, the key at the given index is used.
     */
    protected boolean compareValue(int index, ObjectReference referencedObject, byte[] key) {
        // A non-null key is passed to the child unchanged. A null key is replaced by this node's
        // key at index.
        BTreeNode childNode = getChildNode(index);
        if( key == null) {
            key = getKey(index, null);
        }
        int found = childNode.find( key, referencedObject, FIND_EQUAL);
        return found >= 0 ? true : false;
    }

    /**
     * Returns the key at the given index. The passed "outKey" array may be
     * reused to hold the result.
     *
     * @return byte array containing the key, possibly the outKey passed in.
     */
    protected byte[] getKey(int index, byte[] outKey) {
        fetch();
        odiAssert(index < numEntries, "Bad index");
        int keySize = KEYTYPE().size();
        return KEYTYPE().getKey(keys, index*keySize, outKey, btree);
    }

    protected void setKey(int index, byte[] fromKey) {
        dirty();
        int keySize = KEYTYPE().size();
        KEYTYPE().setKey(fromKey, keys, index*keySize, btree);

        if( BTreeImpl.debug) {
            System.out.println("Set key " + keyToString(fromKey) + " at index " + index +
                                "(offset=" + (index*keySize) + ")");
        }

    }

    protected void deallocate() {
        btree.deallocateNode(this);
    }

    protected void remove(int index) {
        BTreeNode garbage;

        dirty();
        garbage = getChildNode(index);

        if( BTreeImpl.debug) {
            System.out.println("Destroying key at index " + index + " for non-leaf node");
        }

        // The key is destroyed and the child deallocated before the shift. After the shift, index
        // would refer to the following entry.
        KEYTYPE().destroy(keys, index*KEYTYPE().size(), getIsLeaf(), btree);
        garbage.deallocate();

        if (numEntries > index + 1) {
            copyEntries(index + 1, this, index, numEntries - index - 1);
        }
        // The vacated last slot is cleared so that no stale key or reference remains beyond
        // numEntries.
        clearEntries(numEntries - 1, 1);
        numEntries--;
    }


    static class KeyByteIterator extends ByteIterator {
        protected KeyType.ByteIterator keyItr;
        protected BTreeNode node;

        protected KeyByteIterator(BTreeNode btn, int index) {
            reset(btn, index);
        }

        /**
        * Returns true if there is at least one more byte
        * in the key.
        */
        public boolean hasNext() {
            return keyItr.hasNext();
        }

        /**
        * Returns the next byte.
        * <p>
        * One can check whether or not there is more by
        * calling hasNext() before calling next().
        */
        public byte next() {
            return keyItr.next();
        }

        protected void reset(BTreeNode btn, int index) {
            node = btn;
            // The node is fetched before its keys array is read. The iterator starts at byte
            // keySize * index.
            ObjectStore.fetch(btn);
            keyItr = btn.KEYTYPE().getByteIterator(btn.keys, btn.KEYTYPE().size() * index, btn.btree);
            keyItr.reset();
        }
    }

    protected KeyByteIterator keyByteIterator(int indx) {
        return new KeyByteIterator(this, indx);
    }

    /**
     * @return index of the matching key, or -9999 if none matched. In that case
     * element zero of insertionPoint is set to the index where a new key would
     * be inserted.
     */
    final int findMatchingKey(byte[] key, int begin, int end, int[] insertionPoint) {
        if( BTreeImpl.debug) {
            System.out.println("Looking for key " + keyToString(key) + " in range [ " + begin + "," + end + "]");
        }

        // On a miss, begin is the first index whose key is greater than the search key. That index
        // is where the key would be inserted.
        if( begin > end) {
            insertionPoint[0] = begin;
            return -9999;
        }

        // The keys must be sorted. With duplicate keys, the search returns any one of the equal
        // entries, not necessarily the first.
        int midIndex = (begin + end) / 2;

        int compare = compareKey(key, midIndex);
        if (compare < 0) {
            return findMatchingKey(key, begin, midIndex - 1, insertionPoint);
        } else if (compare > 0) {
            return findMatchingKey(key, midIndex + 1, end, insertionPoint);
        } else {
            if( BTreeImpl.debug) {
                System.out.println("Found match at " + midIndex);
            }
            return midIndex;
        }
    }


    final int find(byte[] key, int findMode) {
        fetch();

        // Try find key in current nodes entries
        int [] insertionPoint = { 0 };
        int foundIndex = findMatchingKey(key, 0, numEntries - 1, insertionPoint);

        if( BTreeImpl.debug) {
            System.out.println("Key " + keyToString(key) + " found at index " + foundIndex);
        }

        if( findMode == FIND_GREATER_THAN && foundIndex >= 0) {
            return -9999;
        }

        if (foundIndex >= 0) {
            return foundIndex;
        }

        // Search for value in range spanned by entries
        return (findMode == FIND_EQUAL) ? foundIndex : findRange(insertionPoint[0], key, findMode);
    }

    /**
      * Finds next matching key starting from current index
      */
    int find(byte[] key, ObjectReference target, int findMode) {
        fetch();

        // Try find key in current nodes entries
        int [] insertionPoint = { 0 };

        int foundIndex = findMatchingKey(key, 0, numEntries - 1, insertionPoint);

        if( BTreeImpl.debug) {
            System.out.println("Key " + keyToString(key) + " found at index " + foundIndex +
                                " Now searching for Reference " + target);

            if( BTreeImpl.debug && target != null) {
                    System.out.println("REference is " + ((ObjectManager)target.getPlacement().getSession()).findObject(target));
            }
        }

        if( findMode == FIND_GREATER_THAN) {
            // since we're excluding the key that matches, we're returning -9999
            foundIndex = -9999;
        }

        if (foundIndex >= 0) {

            // search back and forward around foundIndex
            // looking for entry with same key and value
            // we're going to search for both forward and backward
            // indices so that we can return the closest one for
            // find mode other than FIND_EQUAL

            int matchIndex = -1;
            int backward = 0;

            int ii = foundIndex;
            // The run of entries with an equal key is scanned forward and then backward, because
            // the binary search may land anywhere inside the run.
            while( (ii < numEntries) && (compareKey(key, ii) == 0)) {
                if( compareValue(ii, target, key)) {
                    matchIndex = ii;
                    break;
                }
                ++ii;
            }

            // When neither scan matches, ii is the first index after the run and backward is the
            // last index before it. backward is -1 when the run starts at index 0.
            if( matchIndex < 0) {
                backward = foundIndex - 1;
                while( (backward >= 0) && (compareKey(key, backward) == 0)) {
                    if( compareValue(backward, target, key)) {
                        matchIndex = backward;
                        break;
                    }
                    --backward;
                }
            }

            if( matchIndex >= 0) {
                return (findMode == FIND_GREATER_THAN) ? -9999 : matchIndex;
            } else {
                // didn't find matching key and value, return insertion point
                switch (findMode) {
                    case FIND_EQUAL:
                        return -9999;
                    case FIND_GREATER_THAN_EQUAL:
                    case FIND_GREATER_THAN:
                        return ii;
                    case FIND_LESS_THAN_EQUAL:
                        return backward;
                }

            }
        }

        // Search for value in range spanned by entries
        return (findMode == FIND_EQUAL) ? foundIndex : findRange(insertionPoint[0], key, findMode);
    }

    private int findRange(int insetionPoint, byte[] key, int findMode) {
        // Example: with keys 10, 20, 30 and a search for 25, the insertion point is 2.
        // FIND_LESS_THAN_EQUAL returns 1 (key 20), and the greater-than modes return 2 (key 30). A
        // search for 35 gives 2 and 3 respectively; 3 equals numEntries and lies past the end.
        boolean keyNotFound = (insetionPoint >= numEntries) || (compareKey(key, insetionPoint) < 0);
        if (findMode == FIND_LESS_THAN_EQUAL) {
            if (keyNotFound) {
                insetionPoint--;
            }
        } else {
            if (!keyNotFound) {
                insetionPoint++;
            }	// assert: FIND_GREATER_THAN, FIND_GREATER_THAN_EQUAL
        }
        return insetionPoint;
    }

    void insertValue(ObjectReference reference, int index) {
        odiAssert(index <= numEntries, "Bad index");
        if (index < numEntries) {
            copyEntries(index, this, index+1, numEntries - index);
        }
        setValue(index, reference);
    }

    void insertKey(byte[] key, int index) {
        BTreeNode childNode = getChildNode(index);
        updateKey(index, childNode);
    }

    protected void updateKey(int index, BTreeNode fromNode) {
        dirty();

        int keySize = KEYTYPE().size();
        // Update key of this node to given fromNode's key
        System.arraycopy(fromNode.keys, 0, keys, index * keySize, keySize);
    }

    protected void updateValue(int index, Reference oldRef) {
        // Default implementation does nothing.
    }

    final boolean insert(byte[] key, ObjectReference reference, int index) {
        // Check if entry should be inserted or do we need to split node
        fetch();
        // A full node is left unchanged and false is returned, so the caller can split it and
        // retry.
        if (numEntries == btree.getMaxNodeEntries()) {
            // Caller should handle the node being full by splitting current node
            return false;
        } else {
            odiAssert(index <= numEntries, "Bad index");

            dirty();
            // The entries from index onward move up one slot before the new reference is written
            // into the freed slot.
            shiftEntries(index);
            setValue(index, reference);
            numEntries++;

            insertKey(key, index);
            updateInsertedValue(index);

            if( BTreeImpl.debug) {
                System.out.println("Inserted value " + reference + " at index " + index + "; values[i]=" +
                                    values[index]);
            }

            // Insertion complete
            return true;
        }
    }


    protected void updateInsertedValue(int index) {
        BTreeNode childNode = getChildNode(index);
        childNode.updateAfterInsert(this, index);
    }

    void updateAfterInsert(BTreeNode parent, int index/*in parent*/) {
        // Default implementation does nothing.
    }

    final void shiftEntries(int index) {
        if (index < numEntries) {
            copyEntries(index, this, index + 1, numEntries - index);
        }
    }

    /**
     * The order matters. Room is opened in the destination first, then entries are copied, then
     * the source is compacted, then its tail is cleared. Example: moving 2 of 6 entries from index
     * 4 to the front of dest shifts dest's entries up by 2, needs no compaction, and clears source
     * slots 4 and 5.
     */
    final void moveEntries(int startIndex, BTreeNode dest, int destIndex, int length) {
        fetch();
        // Make sure all keys and values are initialized in the destination node.
        ObjectStore.dirty(dest);
        // Moving within one node would overwrite the entries being moved.
        odiAssert(this != dest, "Move to this");
        // Make room for new entries in destination node
        if (dest.numEntries > destIndex) {
            dest.copyEntries(destIndex, dest, destIndex + length, dest.numEntries - destIndex);
        }
        // Copy entries to destination node
        copyEntries(startIndex, dest, destIndex, length);
        // Shift entries into old locations in original node
        if (startIndex + length < numEntries) {
            copyEntries(startIndex + length, this, startIndex, numEntries - startIndex - length);
        }
        // Clean-up left over entries if any
        clearEntries(numEntries - length, length);
        // Update number of entries
        numEntries -= length;
        dest.numEntries += length;
    }

    // Used to find leaf node value matching key and value.
    // Not supported for non-leaf nodes.
    boolean compareLeafEntry(byte[] key, boolean hasValue, ObjectReference objectReference, int index) {
        throw new FatalInternalException("can not compareLeafEntry for non-leaf nodes");
    }

    protected Reference getChildReference(int index) {
        return values[index];
    }

    protected Object getValue(int index) {
        return getChildNode(index);
    }

    protected void setValue(int index, ObjectReference value) {
        dirty();

        // A null reference is stored as the reference type's NULL value rather than as a Java
        // null.
        values[index] = com.zenvenix.imp.ObjRefUtils.isNull(value) ? REFTYPE().NULL() : REFTYPE().getReference(value);

        if( BTreeImpl.debug){
            System.out.println("Set value " + ((com.zenvenix.imp.ObjectManager)value.getPlacement().getSession()).findObject(value) +
                                " as lazy ref=" + values[index] +
                                " at index " +  index + " in node with lazyref=" + REFTYPE().getReference(this));
        }

    }

    public BTreeNode getChildNode(int index) {
        fetch();
        Reference ref = getChildReference(index);
        // The typecode used to resolve the child depends on childrenAreLeaves. The flag must agree
        // with the actual type of the children.
        return (BTreeNode)ref.resolve(btree.cluster, childrenAreLeaves ? btree.leafNodeAFTypecode : btree.nonLeafNodeAFTypecode);
    }

    protected void printContents(PrintStream out, int level) {
        fetch();

        // One buffer is reused for every getKey call in the loop.
        byte[] key = new byte[KEYTYPE().size()];
        int i;
        for (i = 0; i < numEntries; i++) {
            // indent entries according to tree level
            for (int j = 0; j < level; j++) {
                out.print("  ");
            }
            out.print(i + ": " + keyToString(getKey(i, key)));
            Reference valueRef = getChildReference(i);
            out.println(" => (" + valueRef + ")");

            BTreeNode subNode = getChildNode(i);
            subNode.printContents(out, level + 1);
        }
    }

    boolean checkValid(PrintStream out, BTreeCheckValidInfo info) {
        fetch();

        // A null info marks the outermost call. The same info object is then passed down through
        // every child, so lastKey carries across node boundaries and ordering is checked over the
        // whole tree in visit order.
        if (info == null) {
            info = new BTreeCheckValidInfo(out);
            info.prevLeaf = btree.getTop();
        }

        validateNumEntries(info);
        validateClassName(info);
        validateLinks (info);

        for (int i = 0; i < numEntries; i++) {
            validateKey(info, i);
            validateChildren(out, info, i);
        }

        // Every slot from numEntries up to capacity must hold no value.
        for (int i = numEntries; i < maxEntries; i++) {
            validateValue (info, i);
        }

        // The item count is compared only at the root, after all descendants have added to it.
        if ((this == btree.getTop()) && (btree.size() != info.nItems)) {
            info.assertFailure("Found " + info.nItems + " items but size is " + btree.size());
            }

        return info.ok;
    }

    void validateNumEntries(BTreeCheckValidInfo info) {
        BTreeNode.odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        int minEntries, maxNodeEntries = btree.getMaxNodeEntries();

        // The root may be empty. Every other node must be at least half full.
        if (this == btree.getTop()) {
            minEntries = 0;
        } else {
            minEntries = maxNodeEntries/2;
        }

        if ((numEntries < minEntries) || (numEntries > maxNodeEntries)) {
            info.assertFailure("Node has " + numEntries + " entries");
            }
        if (this == btree.getTop()) {
            // A tree with fewer entries than a node can hold
            // must consist of a single leaf node.
            if (btree.size() < btree.getMaxNodeEntries()) {
                info.odiAssert(getIsLeaf(), "Single node is not leaf");
            }
        }
    }

    void validateClassName(BTreeCheckValidInfo info) {
        BTreeNode.odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        // verify that the class being used is correct and implied
        // by the BTree's KeyType and ReferenceType setting (the
        // node's isLeaf setting).
        String className = getClass().getName();
        if (!className.equals(BTreeNodeFactory.newNodeClassName(btree, this, false))) {
            info.assertFailure("Node class is " +
                               getClass().getName() +
                               " but should be " +
                               BTreeNodeFactory.newNodeClassName(btree, this, false));
        }
    }

    void validateLinks(BTreeCheckValidInfo info) {
    }

    /**
     * Check key at given index position
     */
    void validateKey(BTreeCheckValidInfo info, int index) {
        BTreeNode.odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        int comp = compareKey(info.lastKey, index);

        // A positive comparison means the previous key is greater, so the keys are out of order.
        if (comp > 0) { // check that the previous key is less than the current key
            info.assertFailure("Key " + keyToString(info.lastKey) +
                               " appears before key " +
                               keyToString(getKey(index, null)));
        } else if (comp < 0) { // current key is greater than previous key
            // The first key of a child must equal the parent key that precedes it in the visit.
            if (info.checkValue && (index == 0))
            {
                info.assertFailure("Parent key " +
                                   keyToString(info.lastKey) +
                                   " does not match first child key " +
                                   keyToString(getKey(index, null)));
            }
        } else { // current key = last key
            if (!btree.getDuplicateKeys()) { // duplicate keys not allowed
                // An equal key at index 0 repeats the parent key, so it is not a duplicate.
                if (index == 0 ) { // possible duplicate between nodes
                } else {
                    info.assertFailure("Key " + keyToString(info.lastKey) + " is duplicated");
                }
            } else { // duplicates are permitted
                // With duplicate keys allowed, the same key and value pair may still appear only
                // once among leaf entries.
                if (getIsLeaf() &&
                    info.checkValue &&
                    info.lastKeyValues.contains(getValue(index))) {
                    info.assertFailure("Duplicate entry for key " +
                                       keyToString(getKey(index, null)) +
                                       ", value" + getValue(index));
                }
            }
        }
        info.lastKey = getKey(index, null);
        // The set of values seen is reset only when the key changes. It therefore covers the whole
        // run of one key, even across nodes.
        if (comp != 0) {
            info.lastKeyValues.clear();
        }
    }



    void validateChildren(PrintStream out, BTreeCheckValidInfo info, int index) {
        BTreeNode.odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        BTreeNode subNode = getChildNode(index);
        subNode.checkValid(out, info);
    }

    void validateValue (BTreeCheckValidInfo info, int index) {
        info.odiAssert(getValue(index) == null, "Value beyond node length was not null.");
    }

    /**
     * Removes all of the data and sets the number of entries to zero.
     */
    final void clear() {
        dirty();
        clearEntries( 0, numEntries);
        numEntries = 0;
    }

    public final boolean getChildrenAreLeaves() {
        return childrenAreLeaves;
    }
    public final void setChildrenAreLeaves(boolean status) {
        childrenAreLeaves = status;
    }
    public boolean getIsLeaf() { return false; };

    public final int getNumEntries() {
        fetch();
        return numEntries;
    }
    final void setNumEntries(short newNumEntries) {
        dirty();
        numEntries = newNumEntries;
    }

    void clearEntries(int startPosition, int length) {
        dirty();

        int end = startPosition + length;
        for (int i = startPosition; i < end; i++) {
            setKey(i, nullKey);
        }
        nullValues(startPosition, length);
    }

    static String keyToString(byte[] key ) {
        // Each byte is printed as two lowercase hex digits after a "0x" prefix. Example: {0x0a,
        // 0xff} gives "0x0aff".
        StringBuffer buffer = new StringBuffer( 2 +  key.length*2);
        buffer.append("0x");
        for (int i = 0; i < key.length; ++i) {
            // The mask makes negative bytes print as 80 to ff rather than with a sign.
            int b = key[i] & 0xff;
            buffer.append( Character.forDigit((b >>> 4), 16) );
            buffer.append( Character.forDigit((b & 0xf), 16) );
        }
        return buffer.toString();
    }

    static void odiAssert(boolean test, String errorString) {
        if (!test) {
            throw new FatalInternalException(errorString);
        }
    }

    /**
     * The shorter key is treated as padded with zero bytes, and bytes compare as unsigned.
     * Example: {0x01} equals {0x01, 0x00}, and {0x80} minus {0x7f} gives 128 - 127 = 1.
     */
    public static int compareKeys(byte[] k1, int off1, int len1, byte[] k2, int off2, int len2) {
        int maxlen = len1 > len2 ? len1 : len2;


        for (int i = 0; i < maxlen; ++i) {
            //Update the bytes to deal with the null char padding
            //at the end.
            byte   h1, h2;
            if (i < len1)
                h1 = k1[off1+i];
            else
                h1 = 0;

            if (i < len2)
                h2 = k2[off2+i];
            else
                h2 = 0;

            if (h1 != h2)
                return ((h1 & 0x000000ff) - (h2 & 0x000000ff));
        }

        return 0;
    }

    static byte[] dupKey(byte[] key, int off, int len, byte[] output) {
        // The caller's array is reused when it is long enough. copyKey then fills its entire
        // length, so any bytes past len become zero.
        if (output == null || len > output.length) {
            output = new byte [len];
            }

        copyKey(key, off, len, output, 0, output.length);
        return output;
    }

    /**
     * Copies a key into the output array at the given offset and
     * fills the rest of the output length with zero bytes.
     */
    static void copyKey(byte[] in, int off, int len, byte[] out, int ooff, int olen) {
        odiAssert(len <= olen, "Source too long");
        System.arraycopy(in, off, out, ooff, len);

        // Example: copying 3 bytes into an 8-byte slot zeroes bytes 3 to 7 of the slot.
        if (len < olen) {
            for (int i = len; i < olen; ++i) {
                out[ooff + i] = 0;
            }
        }

    }

    /**
     * Return the significant length of the passed key. The key array may be longer than
     * the actual length. The returned length excludes any trailing 0 bytes.
     *
     * @return actual length of key
     */
    static int keyLength(byte[] key) {
        // Trailing zero bytes are dropped, but interior zeros are kept. Example: {5, 0, 7, 0, 0}
        // has length 3.
        for (int i = key.length - 1; i >= 0; --i) {
            if (key[i] != 0) {
                return i+1;
            }
        }
        return 0;
    }


    /**
     * Return the significant length of the passed key. The key array may be longer than
     * the actual length. The returned length excludes any trailing 0 bytes.
     *
     * @return actual length of key
     */
    static int keyLength(byte[] key, int offset, int len) {
        // The returned length is relative to offset, not an absolute index into the array.
        for (int i = offset + len - 1; i >= offset; --i) {
            if (key[i] != 0) {
                return i - offset + 1;
            }
        }
        return 0;
    }

    // Static Variables
    private static final Map classInfos = new HashMap(10);

    private transient int valuesOffset = -1;

    private static byte[] nullKey = new byte[0];

    static {
        // This must stay after the declaration of fields, which it reads. Static initializers run
        // in textual order.
        myOdiClassInfoInstance = BTreeNode.createClassInfo("com.zenvenix.util.BTreeNode", BTreeNode.fields);
    }

}
