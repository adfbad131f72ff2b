/*
 * Drives BTree and BTreeIndex as application code would, each test in its own database created in
 * the temporary folder. fill inserts shuffled text keys, and UNSIGNED sorts key lists with
 * BTreeNode.compareKeys so they can be set against iteration order. The tests then check lookups,
 * removals, iterators across commit and abort, substring search, a tree read back after closing,
 * and indexes on an Item field. After large changes, checkValid and the level lines from stats
 * confirm the tree's shape. Item is the stored value; its n() is used on objects read back.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.DatabaseTestCase;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.Transaction;

/**
 * B-trees and B-tree indexes through BTree.create, as an application uses them.
 */
public class BTreeTest extends DatabaseTestCase {

    /** A value stored in the trees. */
    public static class Item extends DynamicPersistent {
        int n;
        String name;
        /**
         * name is "item " plus n, so Items with equal n share a name; the name index test relies
         * on this.
         */
        public Item(int n) { this.n = n; this.name = "item " + n; }
        public Item(ClassInfo ci) { super(ci); }
        int n() {
            // Calls ObjectStore.fetch when ODIObjectState is negative before n is read; tests call
            // n() rather than reading the field on values taken from a tree.
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return n;
        }
    }

    Database create(String name) {
        // Joins a new session named after the database, so each test's database is created in its
        // own session.
        Session.create(name, null).join();
        return Database.create(path(name), 0644);
    }

    String path(String name) {
        return new File(tmp.getRoot(), name + ".odb").getPath();
    }

    static byte[] key(int i) {
        return MapKeys.intToByteArray(i, null);
    }

    /** Keys of several lengths: odd ones are longer than a node keeps and go to an overflow array. */
    static byte[] textKey(int i) {
        // Odd numbers get the long tail, e.g. 3 gives "key 3 with a tail longer than the node
        // keeps", while 4 gives just "key 4".
        String s = "key " + i + (i % 2 == 1 ? " with a tail longer than the node keeps" : "");
        return MapKeys.stringToByteArray(s.toCharArray(), s.length(), null);
    }

    static final Comparator UNSIGNED = new Comparator() {
        public int compare(Object a, Object b) {
            byte[] x = (byte[]) a, y = (byte[]) b;
            // Compares whole arrays in BTreeNode's own key order, so a sorted key list lines up
            // with the iterator's order.
            return BTreeNode.compareKeys(x, 0, x.length, y, 0, y.length);
        }
    };

    /** n text keys in random order, each with a new Item of its number as value. */
    static List fill(BTree tree, int n) {
        List numbers = new ArrayList(), keys = new ArrayList();
        for (int i = 0; i < n; i++)
            numbers.add(new Integer(i));
        // Seeding with n gives the same shuffled order on every run for a given size.
        Collections.shuffle(numbers, new Random(n));
        for (int i = 0; i < n; i++) {
            int k = ((Integer) numbers.get(i)).intValue();
            keys.add(textKey(k));
            tree.insertKnownNewValue(textKey(k), new Item(k));
        }
        return keys;
    }

    static String stats(BTree tree) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // printStats reports each tree level as a "Level N:" line; tests search this text for how
        // deep the tree is.
        tree.printStats(new PrintStream(out, true));
        return out.toString();
    }

    /**
     * Passes only if r throws BTreeEntryNotFoundException; any other exception propagates and
     * fails the test.
     */
    static void notFound(Runnable r) {
        try {
            r.run();
            fail("no BTreeEntryNotFoundException");
        } catch (BTreeEntryNotFoundException e) {
        }
    }

    @Test
    public void treeOperations() {
        Database db = create("ops");
        Transaction.begin(7);
        final Item a = new Item(1), b = new Item(2), c = new Item(3);
        final BTree fixed = BTree.create(db, 4, BTree.FIXED_SIZE_KEYS);
        // put returns the previous value: null for a new key, then a when b replaces it.
        // insertUniqueKey on the existing key 5 returns b and does not replace it, since get still
        // yields b.
        assertNull(fixed.put(key(5), a));
        assertSame(a, fixed.put(key(5), b));
        assertSame(b, fixed.insertUniqueKey(key(5), c));
        assertNull(fixed.insertUniqueKey(key(6), c));
        fixed.insertKnownNewValue(key(-7), a);
        // The keys are -7, 5 and 6 in order, so the first key greater than 0 is 5, at index 1 of
        // the top node.
        assertEquals(1, ((BTreeImpl) fixed).getTop().find(key(0), BTreeNode.FIND_GREATER_THAN));
        assertSame(b, fixed.get(key(5)));
        notFound(() -> fixed.get(key(8)));
        assertTrue(fixed.containsKey(key(6)) && !fixed.containsKey(key(8)));
        assertTrue(fixed.contains(key(5), b) && !fixed.contains(key(5), a));
        assertArrayEquals(key(-7), fixed.getFirstKey());
        assertArrayEquals(key(6), fixed.getLastKey());
        // Removing with a key and a value requires both to match; the wrong value throws.
        notFound(() -> fixed.remove(key(5), a));
        fixed.remove(key(5), b);
        assertSame(c, fixed.remove(key(6)));
        fixed.maintainSize(false);
        // After keys 5 and 6 are removed only -7 is left.
        assertEquals(1, fixed.size());
        fixed.clear();
        assertEquals(0, fixed.size());
        assertNull(fixed.getFirstKey());

        // Variable-size keys, enough to split nodes over three levels, then removed again.
        BTree text = BTree.create(db, 0, 0);
        // 12000 variable-length keys split nodes enough to reach Level 2; half of them use
        // overflow arrays.
        List keys = fill(text, 12000);
        assertTrue(stats(text), stats(text).contains("Level 2:"));
        assertTrue(text.checkValid(System.out));
        assertEquals(7, ((Item) text.get(textKey(7))).n());
        assertEquals(0, UNSIGNED.compare(textKey(0), text.getFirstKey()));
        // Removes every other key in shuffled insertion order, leaving 6000. Removing the rest
        // returns each value and empties the tree down to one level.
        for (int i = 0; i < keys.size(); i += 2)
            text.remove((byte[]) keys.get(i));
        assertEquals(6000, text.size());
        assertTrue(text.checkValid(System.out));
        for (int i = 1; i < keys.size(); i += 2)
            assertNotNull(text.remove((byte[]) keys.get(i)));
        assertEquals(0, text.size());
        assertFalse(stats(text).contains("Level 1:"));
        assertTrue(text.checkValid(System.out));

        // Duplicate keys: runs of equal keys span several leaves.
        final BTree dups = BTree.create(db, 8, BTree.FIXED_SIZE_KEYS | BTree.DUPLICATE_KEYS);
        Item[] items = new Item[3000];
        for (int i = 0; i < items.length; i++)
            dups.insertKnownNewValue(MapKeys.longToByteArray(i % 4, null), items[i] = new Item(i));
        assertTrue(dups.checkValid(System.out));
        // Item 1502 has key 1502 % 4 = 2; item 1503 has key 3, so it is not under key 2.
        assertTrue(dups.contains(MapKeys.longToByteArray(2, null), items[1502]));
        assertFalse(dups.contains(MapKeys.longToByteArray(2, null), items[1503]));
        dups.remove(MapKeys.longToByteArray(2, null), items[1502]);
        assertFalse(dups.contains(MapKeys.longToByteArray(2, null), items[1502]));
        assertEquals(2999, dups.size());
        assertTrue(dups.checkValid(System.out));
    }

    @Test
    public void iteration() {
        Database db = create("iter");
        Transaction t = Transaction.begin(7);
        BTree tree = BTree.create(db, 0, 0);
        List keys = fill(tree, 3000);
        // Sorted into the tree's order, keys.get(i) must equal the key at the i-th advance.
        Collections.sort(keys, UNSIGNED);
        BTreeIterator it = tree.iterator();
        for (int i = 0; i < keys.size(); i++) {
            assertTrue(it.hasNext());
            it.advance();
            assertEquals(0, UNSIGNED.compare(keys.get(i), it.currentKey(null)));
        }
        assertFalse(it.hasNext());

        // From a key that is not in the tree: the first greater key comes first.
        byte[] from = MapKeys.stringToByteArray("key 15".toCharArray(), 6, null);
        it = tree.iterator(from);
        it.advance();
        assertEquals(0, UNSIGNED.compare(textKey(15), it.currentKey(null)));
        // "key 150" is present, as 150 is even. next returns its value, then the next key is "key
        // 1500", since any key with "key 150" as prefix sorts after it.
        it = tree.iterator(MapKeys.stringToByteArray("key 150".toCharArray(), 7, null));
        assertEquals(150, ((Item) it.next()).n());
        assertEquals(1500, ((Item) it.next()).n());

        // The iterator's remove, down to the last entry.
        it = tree.iterator();
        for (int i = 0; it.hasNext(); i++) {
            it.advance();
            // Removes entries at even positions plus the last one at position 2999: 1500 + 1 =
            // 1501 removed, 1499 left.
            if (i % 2 == 0 || !it.hasNext())
                it.remove();
        }
        assertEquals(1499, tree.size());
        assertTrue(tree.checkValid(System.out));

        // With duplicate keys: iterator(key) starts at the first of the run, and remove takes
        // each entry of it.
        BTree dups = BTree.create(db, 8, BTree.FIXED_SIZE_KEYS | BTree.DUPLICATE_KEYS);
        for (int i = 0; i < 1200; i++)
            dups.insertKnownNewValue(MapKeys.longToByteArray(i % 3, null), new Item(i));
        byte[] one = MapKeys.longToByteArray(1, null);
        int run = 0;
        // iterator(one) starts at the first entry of key 1, and the loop stops at the first other
        // key, so run counts exactly the removed run.
        for (BTreeIterator d = dups.iterator(one); d.hasNext(); run++) {
            d.advance();
            if (d.compareKey(one) != 0)
                break;
            d.remove();
        }
        assertEquals(400, run);
        assertEquals(800, dups.size());
        assertFalse(dups.containsKey(one));
        assertTrue(dups.checkValid(System.out));

        // After a commit the iterator goes on; after an abort it is stale.
        it = tree.iterator();
        it.advance();
        t.commit();
        t = Transaction.begin(7);
        assertEquals(0, UNSIGNED.compare(keys.get(1), it.currentKey(null)));
        it.advance();
        t.abort();
        Transaction.begin(7);
        try {
            it.hasNext();
            fail("no StaleIteratorException");
        } catch (StaleIteratorException e) {
        }
    }

    @Test
    public void removeBeforeLostValue() {
        Database db = create("lost");
        Transaction.begin(7);
        BTree dups = BTree.create(db, 8, BTree.FIXED_SIZE_KEYS | BTree.DUPLICATE_KEYS);
        db.createRoot("dups", dups);
        byte[] one = MapKeys.longToByteArray(1, null);
        Item[] items = new Item[4];
        for (int i = 0; i < items.length; i++)
            dups.insertKnownNewValue(one, items[i] = new Item(i));
        Transaction.current().commit();
        Transaction.begin(7);
        // items[2] is destroyed while its entry stays in the tree under the same key as the other
        // three.
        ObjectStore.destroy(items[2]);
        BTreeIterator it = dups.iterator();
        assertSame(items[0], it.next());
        assertSame(items[1], it.next());
        it.remove();
        try {
            // Right after remove the iterator has no current entry, so currentValue throws
            // IllegalStateException.
            it.currentValue();
            fail("no IllegalStateException");
        } catch (IllegalStateException e) {
        }
        // advance lands on the entry of the destroyed items[2] without reading its value, and next
        // then moves on to return items[3].
        it.advance();
        assertSame(items[3], it.next());
    }

    @Test
    public void substringSearchAndKeyBytes() {
        Database db = create("substring");
        Transaction.begin(7);
        BTree tree = BTree.create(db, 0, 0);
        String[] names = { "apple", "banana", "cherry", "z\u00c9ta" };
        for (int i = 0; i < names.length; i++)
            tree.insertKnownNewValue(MapKeys.stringToByteArray(names[i].toCharArray(), names[i].length(), null), new Item(i));
        // textKey(1) sorts between "cherry" and "zÉta", so the searches below must pass over a key
        // with an overflow array.
        tree.insertKnownNewValue(textKey(1), new Item(9));
        BTreeIterator it = tree.iterator();
        assertTrue(it.advanceToSubstringMatch("ban", false));
        assertTrue(it.advanceToSubstringMatch("rr", false));
        // Each search moves forward from the current entry. With true, the lower-case é matches
        // the É in "zÉta", whose value is Item 3.
        assertTrue(it.advanceToSubstringMatch("\u00e9", true));
        assertEquals(3, ((Item) it.currentValue()).n());

        // The bytes of a key kept partly in an overflow array.
        it = tree.iterator(textKey(1));
        it.advance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The byte iterator yields the whole key, including the part kept in the overflow array,
        // so it equals textKey(1).
        for (com.zenvenix.imp.ByteIterator b = it.currentKeyByteIterator(); b.hasNext();)
            bytes.write(b.next());
        assertArrayEquals(textKey(1), bytes.toByteArray());
    }

    @Test
    public void storedTree() {
        Database db = create("stored");
        Transaction.begin(7);
        BTree tree = BTree.create(db, 0, 0);
        db.createRoot("tree", tree);
        fill(tree, 2000);
        Transaction.current().commit();
        db.close();
        // GC, as the GCDB tool runs it, keeps the overflow arrays of long keys.
        assertEquals("0", ((com.zenvenix.imp.Database) db).GC(null).getProperty("Unreferenced Objects"));
        Session.getCurrent().terminate();

        // Reopens in a new session with mode 6 to read the stored tree back.
        Session.create("reader", null).join();
        db = Database.open(path("stored"), 6);
        Transaction.begin(6);
        tree = (BTree) db.getRoot("tree");
        assertEquals(2000, tree.size());
        assertTrue(tree.checkValid(System.out));
        int n = 0;
        for (BTreeIterator it = tree.iterator(); it.hasNext(); n++) {
            Item item = (Item) it.next();
            // Each value still sits under the key it was inserted with, textKey of its number.
            assertEquals(0, UNSIGNED.compare(textKey(item.n()), it.currentKey(null)));
        }
        assertEquals(2000, n);
        assertTrue(stats(tree), stats(tree).contains("Level 1: "));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tree.printContents(new PrintStream(out, true));
        // printContents writes one line per entry; the first entry's line starts with "0: 0x".
        assertTrue(out.toString().contains("0: 0x"));
        Transaction.current().commit();
        db.close();
    }

    @Test
    public void index() {
        Database db = create("index");
        Transaction.begin(7);
        BTreeIndex byNumber = new BTreeIndex(new Path(Item.class, "n"), true, true, db, false);
        Item[] items = new Item[300];
        for (int i = 0; i < items.length; i++)
            byNumber.put(items[i] = new Item(i % 100 - 50));
        assertEquals(300, byNumber.size());
        assertEquals(7, ((Item) byNumber.get(new Integer(7))).n());
        // No Item has n equal to 50, so get returns null rather than throwing.
        assertNull(byNumber.get(new Integer(50)));
        // items[57] and items[157] both have n 7; removing them leaves items[257] as the only
        // element under key 7.
        byNumber.remove(items[57]);
        byNumber.remove(new Integer(7), items[157]);
        assertSame(items[257], byNumber.get(new Integer(7)));
        try {
            byNumber.remove(items[57]);
            fail("no NoSuchElementException");
        } catch (NoSuchElementException e) {
        }
        assertEquals(new Integer(-50), byNumber.getFirstKey());
        assertEquals(new Integer(49), byNumber.getLastKey());

        // From key -2 on, in ascending order: keys -2 to 49, three elements each but for 7.
        int count = 0, last = -2;
        for (IndexIterator it = byNumber.iterator(new Integer(-2)); it.hasNext(); count++) {
            Item item = (Item) it.next();
            assertTrue(item.n() >= last);
            assertEquals(new Integer(item.n()), it.currentKey());
            last = item.n();
        }
        // Keys -2 through 49 make 52 keys of three elements each, minus the two removed under 7:
        // 156 - 2 = 154.
        assertEquals(52 * 3 - 2, count);

        BTreeIndex byName = new BTreeIndex(new Path(Item.class, "name"), true, false, db, false);
        byName.put(items[0]);
        try {
            // items[100] has the same name as items[0], "item -50", and this index rejects a
            // second element for a name.
            byName.put(items[100]);
            fail("no DuplicateKeyException");
        } catch (DuplicateKeyException e) {
        }
        assertSame(items[0], byName.get("item -50"));
        try {
            // items[101] repeats the name of items[1]. putAll throws on it, yet items[1] stays
            // added, so the size is 2.
            byName.putAll(java.util.Arrays.asList(new Object[] { items[1], items[101] }));
            fail("no DuplicateKeyException");
        } catch (DuplicateKeyException e) {
        }
        assertEquals(2, byName.size());
    }
}
