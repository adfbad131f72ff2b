/*
 * Checks the indexed OSTreeSet and the typed OSTreeMap classes: the set's primary and secondary
 * indexes as elements and keys change, key order for each map key type both in memory and in a
 * database, and set and map contents kept across reopened sessions. shuffledAndSorted() and
 * newMaps() line up by position, so map m is fed the shuffled keys at slot 2m and checked against
 * the sorted keys at slot 2m+1. names(), keys(), shown() and atKey() turn iterators and indexes
 * into plain lists so assertEquals can compare them with literals.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.DatabaseTestCase;
import com.zenvenix.ObjectStore;

/**
 * The indexed tree set and the sorted tree maps: indexes that follow the set, key order, and
 * contents kept across sessions.
 */
public class TreeCollectionsTest extends DatabaseTestCase {

    /** A user object with a name, an age and a city reached through a method. */
    public static class Person extends DynamicPersistent {
        String name;
        int age;
        String city;
        public Person(String name, int age, String city) { this.name = name; this.age = age; this.city = city; }
        public Person(ClassInfo ci) { super(ci); }
        public String getCity() {
            // The city is fetched first when ODIObjectState is negative; an index path of
            // "getCity()" names this method.
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return city;
        }
        String name() {
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return name;
        }
        void setAge(int a) {
            if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
            age = a;
        }
        public String toString() { return name(); }
    }

    /**
     * Uses String.valueOf on each element, so a Person shows as its name and a number as its
     * decimal text.
     */
    static List names(Iterator it) {
        List l = new ArrayList();
        while (it.hasNext())
            l.add(String.valueOf(it.next()));
        return l;
    }

    static List keys(Map m) {
        return new ArrayList(m.keySet());
    }

    @Test
    public void treeSetIndexesFindElementsAndFollowChanges() {
        create();
        // The primary key is the name field, which decides the iteration order.
        OSTreeSet set = new OSTreeSet(db, Person.class, "name");
        Person ann = new Person("ann", 30, "Oslo"), bob = new Person("bob", 25, "Rome"),
            cy = new Person("cy", 30, "Oslo"), dan = new Person("dan", 41, "Lima");
        set.add(dan);
        set.add(bob);
        // These two indexes are made while only dan and bob are in the set, so they must take in
        // existing elements; ann and cy are added afterwards.
        set.addIndex(Person.class, "age", true, true);
        set.addIndex(Person.class, "getCity()", true, true, db);
        set.add(ann);
        set.add(cy);
        // A second add of the same element returns false and leaves the set unchanged.
        assertFalse(set.add(ann));
        // In primary key order whatever the order of the adds.
        assertEquals(Arrays.asList("ann", "bob", "cy", "dan"), names(set.iterator()));
        assertTrue(set.hasIndex(Person.class, "name", false) && set.hasIndex(Person.class, "age", true)
            && set.hasIndex(Person.class, "getCity()", true) && !set.hasIndex(Person.class, "city", false));
        // Three indexes: the name primary index plus the age and city secondary ones.
        assertEquals(3, set.getIndexes().size());
        assertEquals("name", set.getPrimaryIndexDescriptor().pathString());
        assertEquals(2, set.getSecondaryIndexDescriptors().size());

        // The indexes hold the elements added before and after they were made.
        BTreeIndex byAge = set.getIndex(Person.class, "age"), byCity = set.getIndex(Person.class, "getCity()");
        assertSame(dan, byAge.get(new Integer(41)));
        assertSame(bob, set.getIndex(Person.class, "name").get("bob"));
        // ann and cy both live in Oslo, so the city index holds two elements under one key.
        assertEquals(Arrays.asList("ann", "cy"), atKey(byCity, "Oslo"));
        // Four people were added, so the age index holds four entries even though ann and cy share
        // age 30.
        assertEquals(4, byAge.size());

        // A remove leaves every index; addToIndex and removeFromIndex change the indexes alone.
        set.remove(cy);
        assertEquals(Arrays.asList("ann"), atKey(byCity, "Oslo"));
        assertEquals(3, byAge.size());
        Person eve = new Person("eve", 52, "Oslo");
        // eve goes into the indexes only, so she is found by age 52 yet the set does not contain
        // her.
        set.addToIndex(eve);
        assertSame(eve, byAge.get(new Integer(52)));
        assertFalse(set.contains(eve));
        set.removeFromIndex(eve);
        assertNull(byAge.get(new Integer(52)));
        // An element whose key changes is taken out of the indexes and put back.
        set.removeFromIndex(ann);
        ann.setAge(33);
        set.addToIndex(ann);
        assertSame(ann, byAge.get(new Integer(33)));
        assertNull(byAge.get(new Integer(30)));

        // The first drop finds the age index and returns true; the second finds none.
        assertTrue(set.dropIndex(Person.class, "age"));
        assertFalse(set.dropIndex(Person.class, "age"));
        assertFalse(set.hasIndex(Person.class, "age", false));
        assertEquals(2, set.getIndexes().size());

        // A unique index is refused while two elements share a key, and an element that a unique
        // index refuses is left out of the set and of every index.
        set.add(cy);
        try {
            set.addIndex(Person.class, "city", true, false);
            fail("no DuplicateKeyException");
        } catch (DuplicateKeyException e) {
        }
        assertFalse(set.hasIndex(Person.class, "city", false));
        // A unique age index can be built here because the ages are now 33, 25, 30 and 41, all
        // distinct.
        set.addIndex(Person.class, "age", true, false);
        try {
            // fay's age 41 clashes with dan's in the unique age index, so the add fails and fay
            // appears neither in the iteration nor under Oslo.
            set.add(new Person("fay", 41, "Oslo"));
            fail("no DuplicateKeyException");
        } catch (DuplicateKeyException e) {
        }
        assertEquals(Arrays.asList("ann", "bob", "cy", "dan"), names(set.iterator()));
        assertEquals(Arrays.asList("ann", "cy"), atKey(byCity, "Oslo"));
    }

    /** The names of the elements an index holds under the key, sorted. */
    static List atKey(BTreeIndex index, Object key) {
        List l = new ArrayList();
        // The iterator starts at the key but runs on past it, so the loop stops at the first
        // element with a different current key.
        for (IndexIterator it = index.iterator(key); it.hasNext();) {
            Object element = it.next();
            if (!key.equals(it.currentKey()))
                break;
            l.add(String.valueOf(element));
        }
        // Elements under one key are sorted by name, so the result does not depend on the index's
        // order among them.
        Collections.sort(l);
        return l;
    }

    /** Keys of each kind in a shuffled order, and the same keys sorted as the map must give them. */
    static Object[][] shuffledAndSorted() {
        // The sorted arrays give the expected orders: "B" before "a", so strings sort by character
        // value; -0.0f before 0.0f; and {1, (byte) 200} after {1, 2}, so bytes compare as unsigned
        // (200, not -56).
        Object[] strings = { "", "B", "a", "ab", "b", "z longer than the part a node keeps inline", "\u00e9t\u00e9", "\u4e2d" };
        Object[] longs = { new Long(Long.MIN_VALUE), new Long(-5), new Long(0), new Long(7), new Long(1L << 40) };
        Object[] ints = { new Integer(Integer.MIN_VALUE), new Integer(-300), new Integer(-1), new Integer(0), new Integer(2), new Integer(70000) };
        Object[] floats = { new Float(Float.NEGATIVE_INFINITY), new Float(-2.5f), new Float(-0.0f), new Float(0.0f), new Float(1e-10f), new Float(3.25f) };
        Object[] doubles = { new Double(-1e300), new Double(-2.5), new Double(0.0), new Double(Math.PI), new Double(1e300) };
        Object[] arrays = { new byte[] { 1 }, new byte[] { 1, 2 }, new byte[] { 1, (byte) 200 }, new byte[] { 2 }, new byte[] { (byte) 255, 3 } };
        Object[][] all = { strings, longs, ints, floats, doubles, arrays };
        Object[][] result = new Object[all.length * 2][];
        for (int i = 0; i < all.length; i++) {
            List shuffled = new ArrayList(Arrays.asList(all[i]));
            // Seeding with i makes each shuffle the same on every run.
            Collections.shuffle(shuffled, new Random(i));
            // Even slots hold the shuffled keys and odd slots the sorted ones, in the key-type
            // order newMaps uses.
            result[2 * i] = shuffled.toArray();
            result[2 * i + 1] = all[i];
        }
        return result;
    }

    static OSTreeMap[] newMaps(Database where) {
        // With no database the maps come from the ClassInfo constructors, in memory; otherwise
        // their trees are made in where.
        if (where == null)
            return new OSTreeMap[] { new OSTreeMapString((ClassInfo) null), new OSTreeMapLong((ClassInfo) null),
                new OSTreeMapInteger((ClassInfo) null), new OSTreeMapFloat((ClassInfo) null),
                new OSTreeMapDouble((ClassInfo) null), new OSTreeMapByteArray((ClassInfo) null) };
        return new OSTreeMap[] { new OSTreeMapString(where), new OSTreeMapLong(where), new OSTreeMapInteger(where),
            new OSTreeMapFloat(where), new OSTreeMapDouble(where), new OSTreeMapByteArray(where) };
    }

    /** The keys as comparable strings: byte arrays by their contents. */
    static List shown(Iterator it) {
        List l = new ArrayList();
        while (it.hasNext()) {
            Object k = it.next();
            // Byte arrays compare by identity, so they are shown as their contents for
            // assertEquals.
            l.add(k instanceof byte[] ? Arrays.toString((byte[]) k) : k);
        }
        return l;
    }

    @Test
    public void sortedMapsIterateInKeyOrder() {
        Object[][] keys = shuffledAndSorted();
        // Maps made outside the runtime, in memory, then maps with their trees in a database.
        for (int round = 0; round < 2; round++) {
            // Round 0 passes no database; create() at the end of round 0 opens db for round 1.
            OSTreeMap[] maps = newMaps(round == 0 ? null : db);
            for (int m = 0; m < maps.length; m++) {
                Object[] shuffled = keys[2 * m];
                for (int i = 0; i < shuffled.length; i++)
                    maps[m].put(shuffled[i], new Integer(i));
                String name = maps[m].getClass().getName();
                assertEquals(name, shown(Arrays.asList(keys[2 * m + 1]).iterator()), shown(maps[m].keySet().iterator()));
                // The first entry from entrySet must carry the value that get returns for its key.
                Map.Entry first = (Map.Entry) maps[m].entrySet().iterator().next();
                assertEquals(name, maps[m].get(first.getKey()), first.getValue());
            }
            if (round == 0)
                create();
        }
    }

    @Test
    public void treeCollectionsReadBackEqualInANewSession() {
        create();
        // This set has no key path; the first assertion after reopen expects it to iterate in the
        // order the values were added.
        OSTreeSet set = new OSTreeSet(db);
        Person ann = new Person("ann", 30, "Oslo");
        List values = Arrays.asList(new Object[] { "abc", "a string longer than eight", new Integer(42), new Long(1L << 40), ann });
        set.addAll(values);
        set.addIndex(Person.class, "age", true, true);
        // Keyed by the getCity() method, so x in Rome and y in Lima iterate as Lima, then Rome.
        OSTreeSet keyed = new OSTreeSet(db, Person.class, "getCity()");
        keyed.add(new Person("x", 1, "Rome"));
        keyed.add(new Person("y", 2, "Lima"));
        db.createRoot("set", set);
        db.createRoot("keyed", keyed);
        // One map with its tree from the start, one stored by reachability from a root.
        OSTreeMapString strings = new OSTreeMapString(db);
        // Built with no database; it reaches the database only by being held in the holder vector
        // under a root.
        OSTreeMapLong longs = new OSTreeMapLong((ClassInfo) null);
        for (int i = 0; i < values.size(); i++) {
            strings.put("k" + i, values.get(i));
            // Keys run 10, 9, 8, 7, 6 for values 0 to 4, so after reopen they iterate 6 to 10 and
            // key 10 gives "abc".
            longs.put(new Long(10 - i), values.get(i));
        }
        // A null value must come back as a present key mapped to null; "null" sorts after "k4"
        // since 'n' follows 'k'.
        strings.put("null", null);
        db.createRoot("strings", strings);
        OSVector holder = new OSVector();
        holder.add(longs);
        db.createRoot("holder", holder);
        reopen(7);

        set = (OSTreeSet) db.getRoot("set");
        // Integer 42 and Long 1L << 40 show as 42 and 1099511627776.
        assertEquals(Arrays.asList("abc", "a string longer than eight", "42", "1099511627776", "ann"), names(set.iterator()));
        assertTrue(set.contains("abc") && set.contains(new Integer(42)) && set.contains(new Long(1L << 40)));
        // The age index gives back the read-back Person with age 30, which must also be a member
        // of the set.
        ann = (Person) set.getIndex(Person.class, "age").get(new Integer(30));
        assertTrue(set.contains(ann));
        assertEquals(Arrays.asList("Lima", "Rome"), keyedCities((OSTreeSet) db.getRoot("keyed")));
        strings = (OSTreeMapString) db.getRoot("strings");
        assertEquals(Arrays.asList("k0", "k1", "k2", "k3", "k4", "null"), keys(strings));
        assertEquals(new Integer(42), strings.get("k2"));
        assertSame(ann, strings.get("k4"));
        assertTrue(strings.containsKey("null") && strings.get("null") == null);
        longs = (OSTreeMapLong) ((List) db.getRoot("holder")).get(0);
        assertEquals(Arrays.asList(new Long(6), new Long(7), new Long(8), new Long(9), new Long(10)), keys(longs));
        assertEquals("abc", longs.get(new Long(10)));

        // Changes in a later transaction.
        set.remove("abc");
        set.add(new Person("bob", 25, "Rome"));
        strings.put("k2", new Float(1.5f));
        strings.remove("k0");
        // Key -1 sorts before 6, and removing 7 leaves 6, 8, 9 and 10.
        longs.put(new Long(-1), Boolean.TRUE);
        longs.remove(new Long(7));
        // The assertions below expect every change made since the last reopen to have been kept.
        reopen(7);
        set = (OSTreeSet) db.getRoot("set");
        assertEquals(Arrays.asList("a string longer than eight", "42", "1099511627776", "ann", "bob"), names(set.iterator()));
        // bob was added after the age index existed and is found in it by age 25.
        assertEquals("bob", String.valueOf(set.getIndex(Person.class, "age").get(new Integer(25))));
        strings = (OSTreeMapString) db.getRoot("strings");
        assertEquals(Arrays.asList("k1", "k2", "k3", "k4", "null"), keys(strings));
        assertEquals(new Float(1.5f), strings.get("k2"));
        longs = (OSTreeMapLong) ((List) db.getRoot("holder")).get(0);
        assertEquals(Arrays.asList(new Long(-1), new Long(6), new Long(8), new Long(9), new Long(10)), keys(longs));
        assertEquals(Boolean.TRUE, longs.get(new Long(-1)));
    }

    static List keyedCities(OSTreeSet set) {
        List l = new ArrayList();
        // getCity() fetches each element, so the cities are read from the stored objects.
        for (Iterator it = set.iterator(); it.hasNext();)
            l.add(((Person) it.next()).getCity());
        return l;
    }
}
