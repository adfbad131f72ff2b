package com.zenvenix.imp;

import com.zenvenix.Placement;

// The key of the pool, in the pool the key is of type StringPoolEntry
class PersistentStringPool
{
    /**
     * Bounded LRU cache from a string and placement to an ObjectReference. put adds each entry to
     * poolEntrySet and links it into a doubly linked list ordered from most to least recently
     * used. count tracks the list length.
     */
    Set poolEntrySet;                   // StringPoolEntry --> StringPoolEntry
    /**
     * One mutable key is reused for every lookup instead of allocating one per call. Set.get
     * returns the stored entry, not this key, so the caller gets the entry's objRef.
     */
    private final StringPoolEntry key;  // Reusable lookup key

    private int stringPoolSize;         // Max size of pool
    private int count;                  // Current size of pool

    private StringPoolEntry first;      // first entry (most recently used)
    private StringPoolEntry last;       // last entry (least recently used)
    private StringPoolEntry recycle;    // next recyclable entry

    // Create a new pool with given poolSize, and ObjectManager
    PersistentStringPool(int aPoolSize, ObjectManager obm)
    {
        // The size is at least 2, so prune only runs with three or more entries on the list, and
        // last.prev is never null there.
        stringPoolSize = Math.max(aPoolSize, 2);
        // The pool size doubles as the initial table capacity. The Set grows by itself once its
        // threshold is reached.
        poolEntrySet = new Set(stringPoolSize);
        key = new StringPoolEntry(null, obm.objRefFactory.createMutating());
    }

    // Completely clear pool, and make empty as if freshly allocated
    void reset()
    {
        poolEntrySet.clear();       // clear all entries
        count = 0;                  // count is zero
        last = null;                // last is null
        first = null;               // first is null
    }

    // return the ObjectReference associated with the string, or null if absent
    ObjectReference find(String str, Placement p)
    {
        key.set(str, p);                               // set value of key to lookup
        StringPoolEntry entry = (StringPoolEntry)poolEntrySet.get(key); // lookup

        if (entry != null) {                           // if found
            noteUse(entry);                            // note use
            return entry.objRef;                       // return reference
        } else {
            return null;
        }
    }

    // remove the ObjectReference associated with the string, if present
    void remove(String str, ObjectReference objRef)
    {
        key.set(str, objRef.getPlacement());   // set value of key to lookup
        StringPoolEntry entry = (StringPoolEntry)poolEntrySet.get(key); // lookup
        if (entry != null) {                   // if pooled, unlink it from the MRU list too
            poolEntrySet.remove(key);          // remove from pool
            count -= 1;                        // decrement count
            if (entry == first) { first = entry.next; } else { entry.prev.next = entry.next; }
            if (entry == last) { last = entry.prev; } else { entry.next.prev = entry.prev; }
        }
    }

    /**************************************************************************
     *
     * The following manipulate the LRU List of StringPoolEntry
     *
     **************************************************************************/

    // push entry to beginning of MRU List
    private void push(StringPoolEntry entry)
    {
        count += 1;                             // increment count
        if (first == null) {                    // no first means no last as well
            last = entry;                       // therefore, set last and
        } else {                                // if first present
            entry.next = first;                 // entry now points forward to first
            first.prev = entry;                 // ...and back to new entry
        }
        first = entry;                          // adjusting first
        first.prev = null;                      // removing prev reference

        // Eviction happens after insertion, so the newly pushed entry is never the one evicted.
        if (count > stringPoolSize) { prune(); } // if size is too big, then prune()
    }

    private void prune()
    {                      // prune last from pool
        count -= 1;                            // decrement count
        poolEntrySet.remove(last);             // remove last from pool
        // The evicted entry is kept so the next put can reuse it instead of allocating.
        recycle = last;                        // remember last to recycle it!!!
        last = last.prev;                      // adjusting last
        last.next = null;                      // removing next reference
    }

    // Move the StringPoolEntry to the front of the queue
    private void noteUse(StringPoolEntry entry)
    {
        // The first entry needs no move. Past this check, entry.prev is non-null.
        if (entry == first) { return; }
        if (entry == last) {        // adjust last and prune unnecessary links
            last = entry.prev;      // adjust last
            last.next = null;       // remove next reference
        } else {
            // A middle entry has neighbours on both sides.
            entry.prev.next = entry.next; // prev no longer points to it
            entry.next.prev = entry.prev; // ...and vice versa
        }
        entry.next = first;         // entry now points forward to first
        first.prev = entry;         // ...and back to it
        first = entry;              // adjusting first
        first.prev = null;          // removing prev reference
    }

    // Add the string and its ObjectReference to the pool
    void put(String str, ObjectReference objRef)
    {
        // Takes the last evicted entry if there is one. recycle is cleared so the same entry is
        // not handed out twice.
        StringPoolEntry entry = (recycle == null) ? new StringPoolEntry()  // get entry
                                                  : recycle;
        recycle = null;                         // reset recycle to null
        entry.initialize(str, objRef);          // initialize entry
        poolEntrySet.put(entry);                // put it on the entrySet
        push(entry);                            // push it on the MRU list
    }

    /******************************************************************************
     **
     ** The implementation of PersistentStringPool.Set
     **
     ******************************************************************************/

    public static class Set
    {
        static class SetEntry
        {
            Object object;
            SetEntry next;

            SetEntry() { }

        }

        /**
         * Chained hash set built on its elements' equals and hashCode. put adds an element only
         * when it is absent and then returns null; if an equal element exists, it returns the
         * argument.
         */
        private SetEntry table[];                // Hash table of SetEntry

        private int count;                       // Current number of elements.
        private int threshold;                   // Resize if count >= threshold.
        private SetEntry lastRemoved;            // Save one for reuse.
        private float loadFactor;                // Used to compute threshold

        /**
         * Constructs a new, empty set with the specified initial
         * capacity and the specified load factor.
         * @param   initialCapacity   the initial capacity pool
         * @param   loadFactor        a number between 0.0 and 1.0.
         * @exception  IllegalArgumentException  if the initial capacity is
         *             less than or equal to zero, or if the load factor is
         *             less than or equal to zero.
         */
        public Set(int initialCapacity, float loadFactor)
        {
            if (((initialCapacity <= 0) || loadFactor <= 0.0)) {
                throw new IllegalArgumentException();
            }
            this.loadFactor = loadFactor;
            this.table = new SetEntry[initialCapacity];
            // For example, 101 slots at 0.75 give a threshold of 75.
            this.threshold = (int)(initialCapacity * loadFactor);
        }

        /**
         * Constructs a new, empty set with the specified initial
         * capacity and default load factor.
         * @param   initialCapacity   the initial capacity of the set.
         */
        public Set(int initialCapacity)
        {
            this(initialCapacity, 0.75f);
        }

        /**
         * Constructs a new, empty set with the default capacity and load
         * factor.
         */
        public Set()
        {
            this(101, 0.75f);
        }

        public int    size() { return count; }

        public boolean isEmpty() { return count == 0; }

        public Object get(Object object)
        {
            SetEntry tab[] = table;
            // Masking the sign bit keeps the index non-negative: hashCode -1 gives 0x7FFFFFFF %
            // 101 = 33.
            int index = (object.hashCode() & 0x7FFFFFFF) % tab.length;

            for (SetEntry e = tab[index] ; e != null ; e = e.next) {
                if (e.object.equals(object)) {
                    return e.object;
                }
            }
            return null;
        }

        // Remove an element, if it exists
        public Object remove(Object object)
        {
            SetEntry tab[] = table;
            int index = (object.hashCode() & 0x7FFFFFFF) % tab.length;

            for (SetEntry e = tab[index], prev = null; e != null; prev = e, e = e.next) {
                if (e.object.equals(object)) {
                    if (prev != null) {
                        prev.next = e.next;
                    } else {
                        tab[index] = e.next;
                    }
                    count--;
                    // The unlinked node is kept for the next put; only one node is kept.
                    lastRemoved = e;   // recycle entry (save one)
                    return object;
                }
            }
            return null;
        }

        // Add an element unless already present.
        public Object put(Object object)
        {
            SetEntry tab[] = table;
            int index = (object.hashCode() & 0x7FFFFFFF) % tab.length;

            // If object already is present, then return
            for (SetEntry e = tab[index]; e != null; e = e.next) {
                if (e.object.equals(object)) {
                    return object;
                }
            }

            // Rehashing changes the table length, so the bucket index must be recomputed; retrying
            // put does that.
            if (count >= threshold) {
                // Rehash the table if the threshold is exceeded
                rehash();
                return put(object);
            }

            // Creates the new entry.
            SetEntry e = (lastRemoved != null) ? lastRemoved : new SetEntry();
            lastRemoved = null;                      // entry no longer recyclable
            e.object = object;                       // set object
            e.next = tab[index];                     // link
            tab[index] = e;                          // ...and update
            count += 1;                              // increment count
            return null;
        }

        // Clears the hash table so that it has no keys in it.
        void clear()
        {
            for (int i = table.length ; i-- > 0 ;) {
                table[i] = null;
            }
            count = 0;
        }

        // Rehashes the contents of the hashtable into a larger, rehashed table.
        protected void rehash()
        {

            // new capacity is 2 * original capacity + 1
            int oldCapacity = table.length;
            SetEntry oldTable[] = table;
            // Capacities stay odd: 101 becomes 203, with a threshold of 152.
            int newCapacity = oldCapacity * 2 + 1;
            SetEntry newTable[] = new SetEntry[newCapacity];

            threshold = (int)(newCapacity * loadFactor);
            table = newTable;

            for (int i = oldCapacity; i-- > 0;) {
                for (SetEntry old = oldTable[i] ; old != null ; ) {
                    SetEntry e = old;
                    old = old.next;

                    int index = (e.object.hashCode() & 0x7FFFFFFF) % newCapacity;
                    e.next = newTable[index];
                    newTable[index] = e;
                }
            }
        }
    }
}
