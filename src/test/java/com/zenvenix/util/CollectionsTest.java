/*
 * Stores each kind of small and hashed persistent collection under a database root, reopens the
 * database and compares the contents with a freshly built copy through contents(), which turns
 * each collection into an ordinary list, set or map. filled() builds the stored and the expected
 * copies the same way, so one NAMES entry, one filled() slot and one root line up by position.
 * Later tests apply each change to the stored and the expected copy alike. They also check the
 * ClassInfo constructors without calling create(), and check that two subclasses keep their own
 * fields through flushContents and initializeContents.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseTestCase;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Transaction;

/**
 * The plain persistent collections: stored under roots, read back in a new session, changed in
 * later transactions, made hollow outside the runtime, and subclassed as the jdd classes do.
 */
public class CollectionsTest extends DatabaseTestCase {

    /** A user object, equal to another of the same name. */
    public static class Item extends DynamicPersistent {
        String name;
        public Item(String name) { this.name = name; }
        public Item(ClassInfo ci) { super(ci); }
        String name() {
            // equals, hashCode and toString all read the name through here, so the field is
            // fetched first whenever ODIObjectState is negative.
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return name;
        }
        public boolean equals(Object o) { return o instanceof Item && name().equals(((Item) o).name()); }
        public int hashCode() { return name().hashCode(); }
        public String toString() { return name(); }
    }

    /**
     * A map subclass as jdd's MapImpl is: its own fields numbered from 1, and a put that refuses
     * entries except while the map grows.
     */
    public static class GuardedMap extends OSSmallMap {
        static ClassInfo ci = ClassInfo.get(GuardedMap.class);
        private String tag_;
        /**
         * Transient, so it is never flushed; it is true only while grow() runs.
         */
        private transient boolean growing_;
        public GuardedMap(String tag) { tag_ = tag; }
        public GuardedMap(ClassInfo c) { super(c); }
        String tag() {
            ObjectStore.fetch(this);
            return tag_;
        }
        public Object put(Object k, Object v) {
            // Refused unless grow() is running; the test adds its entries through secretPut, which
            // skips this check.
            if (!growing_) throw new UnsupportedOperationException();
            return super.put(k, v);
        }
        void secretPut(Object k, Object v) { super.put(k, v); }
        protected void grow() {
            // The flag lets any put reached from super.grow() pass the check above, and finally
            // clears it even if growing throws, so later ordinary puts are refused again.
            try { growing_ = true; super.grow(); } finally { growing_ = false; }
        }
        /**
         * Reads this class's field 1 before the superclass reads its own contents; flushContents
         * writes the same field in the same order.
         */
        public void initializeContents(GenericObject g) { tag_ = g.getStringField(1, ci); super.initializeContents(g); }
        public void flushContents(GenericObject g) { g.setStringField(1, tag_, ci); super.flushContents(g); }
    }

    /** A set subclass as jdd's ManyToMany.SetImpl is, with its own field numbered from 1. */
    public static class OwnedSet extends OSSmallSet {
        static ClassInfo ci = ClassInfo.get(OwnedSet.class);
        private Object owner_;
        public OwnedSet(Object owner) { owner_ = owner; }
        public OwnedSet(ClassInfo c) { super(c); }
        Object owner() {
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return owner_;
        }
        /**
         * The owner is read as class field 1 before the set's own contents, the same order
         * flushContents uses to write it.
         */
        public void initializeContents(GenericObject g) { owner_ = g.getClassField(1, ci); super.initializeContents(g); }
        public void flushContents(GenericObject g) { g.setClassField(1, owner_, ci); super.flushContents(g); }
    }

    /**
     * Mixes short and long strings, three boxed number types and a user object; a map from
     * filled() maps each value to its position, so Item("thing") maps to 5.
     */
    static final List VALUES = Arrays.asList(new Object[] {
        "abc", "a string longer than eight", new Integer(42), new Long(1L << 40), new Double(2.5), new Item("thing") });

    /**
     * Root names in the order filled() returns the collections; index 4 is the small map.
     */
    static final String[] NAMES = { "vector", "smallSet", "hashSet", "bag", "smallMap", "hashMap", "hashtable" };

    /** Each collection filled with VALUES; the list and the bag hold "abc" twice. */
    static Object[] filled() {
        // Each collection gets VALUES and then a second "abc": the sets ignore it, while the
        // vector and the bag keep both, giving seven elements against six.
        Collection[] cs = { new OSVector(), new OSSmallSet(), new OSHashSet(), new OSHashBag() };
        for (int i = 0; i < cs.length; i++) {
            cs[i].addAll(VALUES);
            cs[i].add("abc");
        }
        Map[] ms = { new OSSmallMap(), new OSHashMap(), new OSHashtable() };
        for (int i = 0; i < ms.length; i++)
            for (int j = 0; j < VALUES.size(); j++)
                ms[i].put(VALUES.get(j), new Integer(j));
        return new Object[] { cs[0], cs[1], cs[2], cs[3], ms[0], ms[1], ms[2] };
    }

    /** Contents comparable with equals: a list, a set, a sorted list of strings for the bag, a map. */
    static Object contents(Object c) {
        // A vector keeps order and duplicates, so it is compared as a list.
        if (c instanceof OSVector)
            return new ArrayList((Collection) c);
        // A bag keeps duplicates but no order, so it becomes a sorted list; turning each element
        // into a string first lets the mixed Integer, Long, Double and String values sort together
        // without a ClassCastException.
        if (c instanceof OSHashBag) {
            List l = new ArrayList();
            for (Object o : (Collection) c)
                l.add(String.valueOf(o instanceof Item ? ((Item) o).name() : o));
            l.sort(null);
            return l;
        }
        // Sets hold "abc" once, so a HashSet compares them whatever their iteration order.
        if (c instanceof Collection)
            return new HashSet((Collection) c);
        return new HashMap((Map) c);
    }

    @Test
    public void collectionsReadBackEqualInANewSession() {
        create();
        Object[] stored = filled();
        for (int i = 0; i < NAMES.length; i++)
            db.createRoot(NAMES[i], stored[i]);
        // Everything read after this comes from the reopened database, not from the objects built
        // above.
        reopen(7);
        Object[] expected = filled();
        for (int i = 0; i < NAMES.length; i++)
            assertEquals(NAMES[i], contents(expected[i]), contents(db.getRoot(NAMES[i])));
        // One user object is read back as one Java object wherever it is stored.
        Object item = ((List) db.getRoot("vector")).get(5);
        // Index 5 of the vector is Item("thing"), so that same object must be found in the small
        // set and give 5 in the small map.
        assertTrue(((Collection) db.getRoot("smallSet")).contains(item));
        assertEquals(new Integer(5), ((Map) db.getRoot("smallMap")).get(item));
    }

    @Test
    public void changesInALaterTransactionPersist() {
        create();
        Object[] stored = filled();
        for (int i = 0; i < NAMES.length; i++)
            db.createRoot(NAMES[i], stored[i]);
        reopen(7);
        // expected receives each change the stored roots receive, so the two must still match
        // after the final reopen.
        Object[] expected = filled();
        // Each kind of change in a transaction of its own, so that each must mark the collection.
        for (int step = 0; step < 2; step++) {
            for (int i = 0; i < NAMES.length; i++) {
                Object[] both = { db.getRoot(NAMES[i]), expected[i] };
                for (int j = 0; j < 2; j++) {
                    // Step 0 adds an Item to collections and replaces the value under "abc" in
                    // maps; step 1 removes one "abc" from collections, leaving one in the vector
                    // and the bag, and removes the entry for 42 from maps.
                    if (both[j] instanceof Collection && step == 0)
                        ((Collection) both[j]).add(new Item("added"));
                    else if (both[j] instanceof Collection)
                        ((Collection) both[j]).remove("abc");
                    else if (step == 0)
                        ((Map) both[j]).put("abc", "changed");
                    else
                        ((Map) both[j]).remove(new Integer(42));
                }
            }
            // Committing and then beginning a new transaction keeps each step's changes in a
            // transaction of its own.
            Transaction.current().commit();
            Transaction.begin(7);
        }
        // Enough new entries that the small map grows.
        Map[] smallMaps = { (Map) db.getRoot("smallMap"), (Map) expected[4] };
        // The small map holds five entries after the two steps and 25 after these puts; stored and
        // expected get distinct Item objects, which compare equal by name.
        for (int i = 0; i < 20; i++)
            for (int j = 0; j < 2; j++)
                smallMaps[j].put("k" + i, new Item("v" + i));
        reopen(7);
        for (int i = 0; i < NAMES.length; i++)
            assertEquals(NAMES[i], contents(expected[i]), contents(db.getRoot(NAMES[i])));
    }

    @Test
    public void hollowConstructedCollectionsAreUsableAndEmpty() {
        // Built with a null ClassInfo and no create() call, each must start empty and still accept
        // and return an element.
        Collection[] cs = { new OSVector((ClassInfo) null), new OSSmallSet((ClassInfo) null),
            new OSHashSet((ClassInfo) null), new OSHashBag((ClassInfo) null) };
        for (int i = 0; i < cs.length; i++) {
            assertTrue(cs[i].isEmpty());
            cs[i].add("x");
            assertTrue(cs[i].iterator().next().equals("x") && cs[i].size() == 1);
        }
        Map[] ms = { new OSSmallMap((ClassInfo) null), new OSHashMap((ClassInfo) null), new OSHashtable((ClassInfo) null) };
        for (int i = 0; i < ms.length; i++) {
            assertTrue(ms[i].isEmpty());
            ms[i].put("k", "v");
            assertEquals("v", ((Map.Entry) ms[i].entrySet().iterator().next()).getValue());
        }
    }

    @Test
    public void hashMapEntriesRefuseSetValue() {
        Map[] ms = { new OSHashMap(), new OSHashtable() };
        for (int i = 0; i < ms.length; i++) {
            ms[i].put("k", "v");
            Map.Entry e = (Map.Entry) ms[i].entrySet().iterator().next();
            // The lambda must throw UnsupportedOperationException for the entry from each of the
            // two hashed maps.
            fails(UnsupportedOperationException.class, () -> e.setValue("w"));
        }
    }

    @Test
    public void subclassesKeepTheirOwnFieldsAndGrow() {
        create();
        Item owner = new Item("owner");
        GuardedMap map = new GuardedMap("tag");
        // put is refused outside grow(), so the ten entries go in through secretPut.
        for (int i = 0; i < 10; i++)
            map.secretPut("k" + i, new Integer(i));
        OwnedSet set = new OwnedSet(owner);
        set.add(owner);
        db.createRoot("map", map);
        db.createRoot("set", set);
        reopen(7);
        map = (GuardedMap) db.getRoot("map");
        assertEquals(10, map.size());
        assertEquals(new Integer(9), map.get("k9"));
        // The eleventh entry is added after the map is read back from the database, and must
        // survive the next reopen.
        map.secretPut("k10", "ten");
        set = (OwnedSet) db.getRoot("set");
        // The read-back owner equals the original Item because Item equality is by name.
        assertEquals(owner, set.owner());
        assertTrue(set.contains(set.owner()));
        reopen(7);
        map = (GuardedMap) db.getRoot("map");
        // tag() fetches unconditionally, so it reads the tag from the map as read back by the
        // second reopen.
        assertEquals("tag", map.tag());
        assertEquals("ten", map.get("k10"));
    }
}
