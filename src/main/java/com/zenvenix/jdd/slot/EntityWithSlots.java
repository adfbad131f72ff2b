package com.zenvenix.jdd.slot;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.jdd.Attribute;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.Type;
import com.zenvenix.util.OSSmallMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** A specialization of Entity with custom storage semantics.

    <p>Attribute values are kept in a fixed number of slots; whatever
    doesn't fit is kept in the Entity's own storage, so the external
    behavior <em>should</em> be the same as Entity.

    <p>These are an enormously simplified subset of the methods defined by
    GenericObject and
    Map; see the JavaDoc for
    those classes for a description of the semantics.  Note that
    instances of this class <em>do not</em> have the same semantics as
    Map instances if any of the attempts to modify fail. */
abstract class EntityWithSlots extends com.zenvenix.jdd.Entity {

    /**
     * When true, checkInvariants scans every slot after each slot insertion and each removal. When
     * false, it returns at once.
     */
    private final static boolean debug = true;

    /** Implements an assertion.  Is an instance method so assertions
	can be tested against internal state. */
    private final void odiAssert(boolean assertion, String message) {
	// Throws Error rather than an Exception, so callers that catch Exception do not swallow a
	// broken slot layout.
	if (!assertion)
	    throw new Error("Assertion violation: " + message);
    }

    /**
     * Checks the slot layout. Full slots form an unbroken run from slot 1, each with a non-null
     * value and an ID the type resolves. The remaining slots hold -1 and null. While any slot is
     * empty, the secondary storage must be empty.
     */
    private final void checkInvariants() {
	if (!debug) return;

	// 1. Empty slots have null values
	// 2. Empty slots all at end of slot array
	// 3. Non-empty slots have non-null values
	// 4. Non-empty slots have valid attribute ID's
	boolean sawEmpty = false;
	// Number of full slots before the first empty one. For example, slots 1-3 full and slot 4
	// empty gives 3.
	int firstEmpty = 0;
	// Slots are 1-based, so the loop includes numSlots() itself.
	for (int i = 1; i <= numSlots(); i++) {
	    if (!sawEmpty && (slotAttrId(i) == -1)) {
		sawEmpty = true;
		firstEmpty = i - 1;
	    }

	    if (sawEmpty) {
		// 1 and 2:
		odiAssert(slotAttrId(i) == -1, "non-empty past empty slot");
		odiAssert(slotValue(i) == null, "empty slot with non-null value");
	    } else {
		// 4:
		int slotId = slotAttrId(i);
		// The ID must map back to an attribute carrying the same ID.
		odiAssert(type().attrById(slotId).getId() == slotId,
			  "bad full slot attr");
		// 3:
		odiAssert(slotValue(i) != null, "non-empty slot with null value");
	    }
	}
	if (sawEmpty) {
	    // Secondary storage must be empty while a slot is free, so the size is just the full-slot
	    // count.
	    odiAssert(size() == firstEmpty, "size() is wrong");
	} else {
	    // All slots are full, so the size counts every slot plus the secondary entries.
	    odiAssert(size() == super.size() + numSlots(), "size() is wrong");
	}
    }

    /* For performance, make sure that the Type/ClassInfo corresponding to
       this class is loaded. */
    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    /* Internal constructor for use by Type and ClassInfo. */
    public EntityWithSlots(Type type) {
	super(type);
    }

    /** Returns the number of the first empty slot, or 0 if all slots
	are full. */
    protected final int findEmptySlot() {
	// By definition -1 is an empty slot, so fake us out.
	int empty = findSlot(-2);
	// Stored IDs are never -2, so findSlot can only report the first empty slot as -n, or 0 when
	// all slots are full. Negating gives n or 0.
	odiAssert(empty <= 0, "-2 should be an impossible AttrID");
	return -empty;
    }

    /**
     * Fixed slot capacity for this entity.
     */
    protected abstract int numSlots();

    /** Finds the slot corresponding to attribute ID 'attrId'.  The
	return value +n means that the value is located in slot 'n'.  A
	return value of 0 means that the value is located in the
	secondary map.  The value -n means that the value can be placed
	in slot 'n', which is now empty. */
    protected abstract int findSlot(int attrId);

    /** Returns the attribute ID of the slot numbered 'slot' (1-based).
	An ID of -1 marks an empty slot. */
    protected abstract int slotAttrId(int slot);

    /** Returns the value of the slot numbered 'slot' (1-based). */
    protected abstract Object slotValue(int slot);

    /** Store {@code attrId} and {@code value} into the slot numbered 'slot'
	(1-based). It is illegal to store into an nth slot other than 1
	if the (n-1)th slot is empty. It is illegal to store something
	into the (n+1)th slot if the nth slot is empty. */
    protected abstract void putSlot(int slot, int attrId, Object value);

    /** 'protected' method defined on Entity to support {@link
	Entity#get(Attribute)} and
	{@link Entity#set(Attribute, Object)}. */ /* ADOC_IGNORE */
    protected Object storageGet(Attribute attr) {
	int slot = findSlot(attr.getId());
	// A negative result means no full slot holds the ID and a slot is still free. By the layout
	// rule, secondary storage is then empty too, so the attribute is absent.
	if (slot > 0) {
	    // Non-empty slot: got it.
	    return slotValue(slot);
	} else if (slot == 0) {
	    // In the secondary map, let super() deal with it.
	    return super.storageGet(attr);
	} else {
	    // It was in an empty slot, so it's not in the Map.
	    return null;
	}
    }

    /** 'protected' method defined on Entity to support {@link
	Entity#get(Attribute)} and {@link
	Entity#set(Attribute,Object)}. */
    protected Object storagePut(Attribute attr, Object value) {
	int slotId = attr.getId();
	int slot = findSlot(slotId);
	// Replacing in place keeps both slot order and size unchanged.
	if (slot > 0) {
	    // Look, free replacement.
	    Object oldValue = slotValue(slot);
	    putSlot(slot, slotId, value);
	    return oldValue;
	} else if (slot == 0) {
	    // No free slots, forget it.
	    return super.storagePut(attr, value);
	} else {
	    // -n names the first empty slot, so filling it keeps the full slots contiguous, as putSlot
	    // requires. Values stored here must be non-null, or checkInvariants fails.
	    slot = -slot;
	    putSlot(slot, slotId, value);
	    checkInvariants();
	    odiAssert(slotAttrId(slot) == slotId, "");
	    odiAssert(slotValue(slot) == value, "");
	    return null;
	}
    }

    /** 'protected' method defined on Entity to support {@link
	Entity#get(Attribute)} and {@link
     	Entity#set(Attribute,Object)}.   */
    protected Object storageRemove(Attribute attr) {
	Object oldValue = null;

	// Keep a copy of our data to check it later
	OSSmallMap oldMap = new OSSmallMap(this);

	int slot = findSlot(attr.getId());

	// 0 means every slot is full and the attribute is not in any of them. Secondary storage then
	// either holds it or it is absent.
	if (slot == 0) {
	    return super.storageRemove(attr);
	} else if (slot < 0) {
	    // Not in the Map
	    return null;
	}

	// From here the attribute sits in full slot 'slot'. The hole must be refilled so the full
	// slots stay contiguous.
	oldValue = slotValue(slot);

	// Find an empty slot
	int empty = findEmptySlot();
	// Slot 1 is always full while a slot is being removed.
	odiAssert(empty != 1,
		  "How can slot 1 be empty when removing?");

	// Defaults mark a slot empty. They are written unchanged when the removed entry is itself the
	// last full slot.
	int fillerSlotId = -1;
	Object fillerValue = null;

	int filler;
	// The last full slot moves into the hole. For example, slots 1-4 full and 5 empty gives filler
	// 4.
	if (empty > 1) {
	    filler = empty - 1;
	} else {
	    // Evacuate the first entry in the secondary
	    // map, if there is one:
	    Set set = super.keySet();
	    Iterator iterator = set.iterator();
	    if (!iterator.hasNext()) {
		// No secondary entries; move the last slot
		// instead.
		filler = numSlots();
	    } else {
		// Filler 0 means the replacement comes from secondary storage, so the slot-move block
		// below is skipped. All slots stay full, keeping the secondary-only-when-full rule.
		filler = 0;
		Attribute firstAttr =
		    (Attribute) iterator.next();
		fillerSlotId = firstAttr.getId();
		// Taken out of secondary storage before being written into the slot, so the entry is never
		// held twice.
		fillerValue = super.storageRemove(firstAttr);
	    }
	}

	// When the filler is the removed slot itself, nothing moves, and the -1/null defaults empty
	// it.
	if ((filler > 0) && (filler != slot)){
	    // Move through the Entity's slots.
	    fillerSlotId = slotAttrId(filler);
	    fillerValue = slotValue(filler);
	    // Clearing the last full slot leaves the full slots contiguous before the hole is
	    // overwritten.
	    putSlot(filler, -1, null);
	}
	putSlot(slot, fillerSlotId, fillerValue);

	checkInvariants();
	// Every remaining entry must have existed before the removal.
	odiAssert(oldMap.entrySet().containsAll(entrySet()),
		  "Lost an old entry");
	odiAssert(oldMap.get(attr) == oldValue, "Bad oldMap");
	odiAssert(!containsKey(attr), "It wasn't removed");

	return oldValue;
    }

    public int size() {
	// For example, first empty slot 3 means 2 full slots and no secondary entries, so the size is
	// 2.
	int empty = findEmptySlot();
	if (empty > 0) {
	    return empty - 1;
	} else {
	    return super.size() + numSlots();
	}
    }

    // Views
    public Set keySet() {
	// Views are live. Each call to size or iterator reads the entity's current state. They are
	// read-only.
	return new ViewSet(this, KEYS);
    }

    public Collection values() {
	return new ViewSet(this, VALUES);
    }

    public Set entrySet() {
	return new ViewSet(this, ENTRIES);
    }

    /**
     * Selectors passed to ViewSet and ViewIterator.
     */
    protected final static int KEYS = 0;
    protected final static int VALUES = 1;
    protected final static int ENTRIES = 2;

    /** A set-like object which represents a view of this
	EntityWithSlots instance. We can provide such a view only
	for a "lightweight" view on the entry set -- the
	<code>size()</code>, <code>iterator</code>, and bulk
	operations like <code>containsAll</code>. Additions
	and removals aren't possible, since the underlying
	memory allocations might move around.
    */
    private static class ViewSet extends AbstractSet
    {
	int viewWhat;
	private final EntityWithSlots entity;

	ViewSet(EntityWithSlots entity_, int viewWhat_) {
	    entity = entity_;
	    viewWhat = viewWhat_; // one of KEYS, VALUES, ENTRIES
	}

	public int size() {
	    return entity.size();
	}

	public Iterator iterator() {
	    return entity.new ViewIterator(viewWhat);
	}
    }

    // The inner ViewIterator class can't call super.keySet() and
    // friends directly, so the following methods do it for it.
    private Set superKeySet() {
	return super.keySet();
    }
    private Collection superValues() {
	return super.values();
    }
    private Set superEntrySet() {
	return super.entrySet();
    }

    /** An iterator over the "slots", also encompassing the Entity's
	hashtable(s) or storing the underlying values, depending on
	which view we create.
    */
    protected class ViewIterator implements Iterator
    {
	/**
	 * Yields the slots in slot order first, then the entries of the matching view from secondary
	 * storage.
	 */
	int what_;
	/**
	 * Number of slots already returned, 0 before the first. Once it reaches numSlots(), iteration
	 * continues in iter_.
	 */
	int slot_ = 0;
	Iterator iter_;

	ViewIterator(int what) {
	    what_ = what;
	    switch (what_) {
	    case KEYS:
		iter_ = superKeySet().iterator();
		break;
	    case VALUES:
		iter_ = superValues().iterator();
		break;
	    case ENTRIES:
		iter_ = superEntrySet().iterator();
		break;
	    }
	}

	public boolean hasNext() {
	    if (slot_ >= numSlots()) {
		return iter_.hasNext();
	    } else {
		// Slot slot_+1 is the next slot. An ID of -1 ends iteration, since secondary storage is
		// empty whenever a slot is.
		return (slotAttrId(slot_ + 1) > -1);
	    }
	}

	/**
	 * Synchronizes on this iterator only, not on the entity.
	 */
	public synchronized Object next() {
	    if (!hasNext()) {
		throw new NoSuchElementException("Iterator has no next");
	    } else {
		if (slot_ >= numSlots()) {
		    // Get next object from the secondary hashtable
		    // or storage
		    return iter_.next();
		} else {
		    slot_++;
		    switch (what_) {
		    case KEYS:
			return type().attrById(slotAttrId(slot_));
		    case VALUES:
			return slotValue(slot_);
		    case ENTRIES:
			return new ViewMapEntry(type().attrById(slotAttrId(slot_)),
						slotValue(slot_));
		    default:
			// Reached only if what_ is none of KEYS, VALUES or ENTRIES.
			throw new Error("Corrupt EntityWithSlots iterator");
		    }
		}
	    }
	}

	public void remove()
	{
	    throw new UnsupportedOperationException();
	}
    }

    /**
     * Holds a key and value captured at iteration time. setValue throws, so writes must go through
     * the entity.
     */
    protected static class ViewMapEntry implements Map.Entry {
	Object key_;
	Object value_;

	ViewMapEntry(Object key, Object value)
	{
	    key_ = key;
	    value_ = value;
	}

	public Object getKey() {
	    return key_;
	}

	public Object getValue() {
	    return value_;
	}

	public Object setValue(Object ignored) {
	    throw new UnsupportedOperationException();
	}

	// Equal to any Map.Entry with an equal key and value, as Map.Entry specifies; storageRemove's
	// containsAll check compares these with the entries of an OSSmallMap.
	public boolean equals(Object o) {
	    return (o instanceof Map.Entry) && java.util.Objects.equals(key_, ((Map.Entry) o).getKey())
		&& java.util.Objects.equals(value_, ((Map.Entry) o).getValue());
	}

	public int hashCode() {
	    return java.util.Objects.hashCode(key_) ^ java.util.Objects.hashCode(value_);
	}

    }

    public void initializeContents(GenericObject as) {
	super.initializeContents(as);
    }

    public void flushContents(GenericObject from) {
	super.flushContents(from);
    }

    public void clearContents() {
	super.clearContents();
    }
    

    public EntityWithSlots(ClassInfo _ci) {
        super(_ci);
    }

    /**
     * Runs during class initialization. Returns null if the class cannot be found by name.
     */
    private final static ClassInfo getClassInfoInstance() {
        try {
            Class c = Class.forName("com.zenvenix.jdd.slot.EntityWithSlots");
            return ClassInfo.get(c);
        } catch (ClassNotFoundException cnfe) {
            return null;
        }
    }
    
}
