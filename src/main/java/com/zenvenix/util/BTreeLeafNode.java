/*
 * Implements the leaf level of a persistent B-tree: each leaf holds keys with lazily resolved
 * value references, and leaves are threaded into an ordered neighbour chain. Link state is loaded
 * from and saved to a GenericObject through initializeContents and flushContents, with fetch()
 * called before reads and dirty() before writes. Insertion splices a new leaf next to its siblings
 * under the same parent, and deallocation splices it back out. Validation walks leaves in order,
 * carrying the previously visited leaf and an item count in a shared BTreeCheckValidInfo so each
 * leaf can check its links against its predecessor.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.io.PrintStream;

/**
 * Base class for BTree leaf nodes.  Leaves hold the values of the tree and
 * are chained together in a doubly linked list through the transient
 * "nextLeaf" and "prevLeaf" references, which are stored as the dynamic
 * fields 3 and 4 of the node.
 */
abstract public class BTreeLeafNode extends BTreeNode {

    private transient Reference nextLeaf;
    private transient Reference prevLeaf;
    
    protected BTreeLeafNode(BTreeImpl tree) {
	super(tree);
    }  
    
    public BTreeLeafNode(ClassInfo info) {
        super(info);
    }

    public BTreeLeafNode () {
        super();
    }

    /**
     * Adds two reference-sized slots to the base header, one for each leaf link.
     */
    int headerSize() {
	return super.headerSize() + REFTYPE().size() + REFTYPE().size();
    }

    public final boolean getIsLeaf() {
	return true;
    }
    
    /**
     * The order here (nextLeaf, then prevLeaf) must match the slot indices used in
     * initializeContents and flushContents.
     */
    static Field[] getDynamicFields(ReferenceType refType, KeyType keyType) {
	return new Field[] {Field.createLazyReference("nextLeaf", refType), Field.createLazyReference("prevLeaf", refType)};
    }

    private static Field[] fields = new Field[0];
    private static ClassInfo myLeafOdiClassInfoInstance = BTreeNode.getClassInfo("com.zenvenix.util.BTreeLeafNode", fields);

    // Finds class info for a given sort of Node.
    static ClassInfo getClassInfo(Class clazz, ReferenceType refType, KeyType keyType) {
	return getClassInfo(clazz.getName(), refType, keyType);
    }

    /**
     * Appends the leaf fields after the base node's dynamic fields, so base fields keep their
     * positions; with three base fields, nextLeaf lands at index 3 and prevLeaf at index 4.
     */
    static ClassInfo getClassInfo(String className, ReferenceType refType, KeyType keyType) {
	Field[] myFields1 = BTreeNode.getDynamicFields(refType, keyType);
	Field[] myFields2 = getDynamicFields(refType, keyType);
	Field[] myFields = new Field[myFields1.length + myFields2.length];
	for (int i=0;i<myFields1.length;i++) {
	    myFields[i] = myFields1[i];
	}
	for (int i=0;i<myFields2.length;i++) {
	    myFields[i+myFields1.length] = myFields2[i];
	}
	return BTreeNode.getClassInfo(className, myFields);	
    }

    public void initializeContents(GenericObject  gob) {
	super.initializeContents(gob);
	// Index 3 is nextLeaf and index 4 is prevLeaf, following the field order built in
	// getClassInfo.
	nextLeaf = gob.getLazyReferenceField(3, getClassInfo(), REFTYPE());
	prevLeaf = gob.getLazyReferenceField(4, getClassInfo(), REFTYPE());
    }

    /**
     * Writes the leaf links first, then delegates so the base node stores its own fields.
     */
    public void flushContents(GenericObject  gob) {
	gob.setLazyReferenceField(3, nextLeaf, getClassInfo(), REFTYPE());
	gob.setLazyReferenceField(4, prevLeaf, getClassInfo(), REFTYPE());
        super.flushContents(gob);
    }

    /**
     * Resets both links to the null reference of the tree's reference type.
     */
    public void clearContents() {
	nextLeaf = REFTYPE().NULL();
	prevLeaf = REFTYPE().NULL();
    }
    
    // Remove one entry from a leaf
    protected void remove(int index) {
	// Marked dirty before any change so the shortened entry list is flushed.
	dirty();
	if (BTreeImpl.debug) {
	    System.out.println("Removing lazyref value " + values[index] + " at index " + index);
	    System.out.println("Destroying key at index " + index + " for leaf node");
	}
	// Releases the key's bytes at offset index*keySize before the entries are shifted over it.
	KEYTYPE().destroy(keys, index*KEYTYPE().size(), true, btree);
	// Shifts the later entries left by one; for numEntries=4 and index=1, entries 2..3 move to
	// 1..2. When the removed entry is the last, nothing is copied.
	if (numEntries>index+1) {
	    copyEntries(index+1, this, index, numEntries-index-1);
	}
	// The old last slot now duplicates its neighbour, so it is cleared before the count drops.
	clearEntries(numEntries-1, 1);
	numEntries--;
    }
    
    /**
     * Splices this leaf out of the chain: for A<->B<->C, deallocating B sets A.next=C and
     * C.prev=A, then clears B's own links before the base cleanup.
     */
    protected void deallocate() {
        if (prevLeaf != REFTYPE().NULL()) {
            ((BTreeLeafNode)prevLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode)).setNextLeafRef(nextLeaf);
        }
        if (nextLeaf != REFTYPE().NULL()) {
            ((BTreeLeafNode)nextLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode)).setPrevLeafRef(prevLeaf);
        }
	setNextLeafRef(REFTYPE().NULL());
	setPrevLeafRef(REFTYPE().NULL());
	super.deallocate();
    }

    protected BTreeNode init() {
	super.init();
	prevLeaf = REFTYPE().NULL();
	nextLeaf = REFTYPE().NULL();
	return this;
    }
        
    // A null reference matches only a null stored value
    protected boolean compareValue(int index, ObjectReference referencedObject, byte[] keyBytes) {
        // Both a Java null and a null object reference count as null and match only a null stored
        // value.
        if (referencedObject == null || ObjRefUtils.isNull(referencedObject)) {
            return values[index] == REFTYPE().NULL();
        }
	return values[index].equalsObjectReference(referencedObject);
    }
    
    // inserts key for leaf nodes.
    @Override
    void insertKey(byte[] keyBytes, int index) {
        setKey(index, keyBytes);
    }

    // Does nothing in leaf node case.
    public void updateInsertedValue(int index) {}
    
    // updates the leaf linked list
    @Override
    void updateAfterInsert(BTreeNode parent, int index) {
        // Links a leaf just inserted at child position index of parent. A last child links after
        // its left sibling; any other child links before its right sibling.
        odiAssert((parent.numEntries>1 || parent == btree.getTop()), "No other leaves");
	if (index == parent.numEntries - 1) {
	    // Reading nodePrev's old next before calling nodePrev.setNextLeaf(this) is required, or
	    // that link would be lost.
	    if (index != 0) {	// If index==0, then this is new leftmost leaf -- no linking needed
		BTreeLeafNode nodePrev = (BTreeLeafNode)parent.getChildNode(index-1);
		setPrevLeaf(nodePrev);
		this.setNextLeafRef(nodePrev.getNextLeafRef());
		if (nodePrev.getNextLeafRef() != nodePrev.REFTYPE().NULL()) { // could be last item in leaf linked list
		    nodePrev.getNextLeaf().setPrevLeaf(this);
		}
		nodePrev.setNextLeaf(this);
	    }
	} else {
	    // For children [A, N, B] with N at index 1: N.prev=A (taken from B.prev), N.next=B,
	    // A.next=N, then B.prev=N.
	    BTreeLeafNode nodeNext = (BTreeLeafNode)parent.getChildNode(index+1);
	    setPrevLeafRef(nodeNext.getPrevLeafRef());
	    this.setNextLeaf(nodeNext);
	    if (nodeNext.getPrevLeafRef() != nodeNext.REFTYPE().NULL()) {
		// could be first item in leaf linked list
		nodeNext.getPrevLeaf().setNextLeaf(this);
	    }
	    nodeNext.setPrevLeaf(this);
	}
    }

    /**
     * Keys must match first; a value is compared only when hasValue is set, otherwise a key match
     * alone counts.
     */
    final boolean compareLeafEntry(byte[] keyBytes, boolean hasValue, ObjectReference value, int entry) {
	fetch();
	odiAssert(getIsLeaf(), "Not leaf");
	if (compareKey(keyBytes, entry) != 0) return false;
	if (hasValue) {
	    return compareValue(entry, value, keyBytes);
	} else {
	    return true;
	}
    }
    
    // Leaf nodes have no children
    protected Reference getChildReference(int index) { throw new FatalInternalException("can not getChildReference() for leaf node"); }
    /**
     * Resolves the stored reference into the value object using the tree's cluster and leaf
     * typecode.
     */
    protected Object getValue(int index) {
        fetch();
	if (BTreeImpl.debug) {
	    System.out.println("Getting lazyref. value " + values[index] + " at index " + index + " in leaf node " + REFTYPE().getReference(this));
	}
	Object value = values[index].resolve(btree.cluster, btree.leafNodeAFTypecode);
	if (BTreeImpl.debug) {
	    System.out.println("Returning value " + value + " at index " + index);
	}
	return value;
    }

    // Leaf nodes have no children
    public BTreeNode getChildNode(int index) { throw new FatalInternalException("can not call getChildNode on leaf node");}    

    /**
     * Indents two spaces per level and prints the prev link, each key => value pair, then the next
     * link. One key buffer is reused across entries.
     */
    protected final void printContents(java.io.PrintStream ps, int level) {
	fetch();
	byte[] keyBytes = new byte[btree.getKeySizeInternal()];
	for (int indent=0;indent<level;indent++) ps.print("  ");
	ps.println("Prev: (" + (prevLeaf == REFTYPE().NULL() ? "null" : String.valueOf(prevLeaf)) + ")");
	for (int i=0;i<numEntries;i++) {
	    for (int indent=0;indent<level;indent++) ps.print("  ");
	    ps.print(i + ": " + keyToString(getKey(i, keyBytes)));
	    ps.println(" => " + getValue(i));
	}
	for (int indent=0;indent<level;indent++) ps.print("  ");
	ps.println("Next: (" + (nextLeaf == REFTYPE().NULL() ? "null" : String.valueOf(nextLeaf)) + ")");
    }

    void validateClassName(BTreeCheckValidInfo info) {
        odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        String className = this.getClass().getName();
        // The expected name comes from the node factory with the leaf flag set, so a node of the
        // wrong concrete class is reported.
        if (!className.equals(BTreeNodeFactory.newNodeClassName(btree, this, true)))
            info.assertFailure("Node class is " + this.getClass().getName() + " but should be " + BTreeNodeFactory.newNodeClassName(btree, this, true));
    }
    
    /**
     * info.prevLeaf is the leaf visited just before this one. While nItems is zero no entry has
     * been seen yet, so nothing is checked; afterwards both directions of the link must point at
     * each other.
     */
    void validateLinks(BTreeCheckValidInfo info) {
        odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        info.odiAssert((info.nItems == 0 || (((BTreeLeafNode)info.prevLeaf)).getNextLeaf() == this),
                       "Incorrect next leaf link");
        info.odiAssert((info.nItems == 0 || info.prevLeaf == this.getPrevLeaf()),
                       "Incorrect last leaf link");
        info.prevLeaf = this;
    }
    
    void validateKey(BTreeCheckValidInfo info, int index) {
        super.validateKey(info, index);
        // Counting items here is what turns on the link checks in validateLinks for later leaves.
        info.lastKeyValues.add(getValue(index));
        info.checkValue = true;
        ++info.nItems;
    }

    void validateChildren(java.io.PrintStream ps, BTreeCheckValidInfo info, int index) {
        // No children
    }
    
    /**
     * fetch() loads the persisted link before it is resolved; a null link at the rightmost leaf
     * should not be resolved.
     */
    public final BTreeLeafNode getNextLeaf() { fetch(); return (BTreeLeafNode)nextLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode); }
    final Reference getNextLeafRef() { fetch(); return nextLeaf; }
    final void setNextLeaf(BTreeNode node) { dirty(); nextLeaf = REFTYPE().getReference(node);
        if (BTreeImpl.debug) {
            System.out.println("***setNextLeaf in node " +  REFTYPE().getReference(this) + " to " + nextLeaf);
        }
    }
    /**
     * Lets callers copy a link between nodes without resolving the target node.
     */
    final void setNextLeafRef(Reference nextLeafRef) { dirty(); nextLeaf = nextLeafRef;
        if (BTreeImpl.debug) {
            System.out.println("***setNextLeaf in node " +  REFTYPE().getReference(this) + " to " + nextLeaf);
        }
    }
    
    final BTreeLeafNode getPrevLeaf() { fetch(); return (BTreeLeafNode)prevLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode); }
    /**
     * Returns the raw reference, so callers can test it against NULL() without loading the
     * neighbour.
     */
    final Reference getPrevLeafRef() { fetch(); return prevLeaf; }
    final void setPrevLeaf(BTreeNode node) { dirty(); prevLeaf = REFTYPE().getReference(node);
        if (BTreeImpl.debug) {
            System.out.println("***setPrevLeaf in node " +  REFTYPE().getReference(this) + " to " + prevLeaf);
        }
    }
    /**
     * Counterpart of setNextLeafRef; marks the node dirty so the new link is written on flush.
     */
    final void setPrevLeafRef(Reference prevLeafRef) { dirty(); prevLeaf = prevLeafRef;
        if (BTreeImpl.debug) {
            System.out.println("***setPrevLeaf in node " +  REFTYPE().getReference(this) + " to " + prevLeaf);
        }
    }

}
