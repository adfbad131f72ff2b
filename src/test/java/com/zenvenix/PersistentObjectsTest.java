/*
 * Tests user objects in a database: graphs stored through roots and ObjectStore.migrate, read back
 * after a reopen, then changed, aborted, destroyed, evicted, found by class in clusters and
 * reached from another session. Each test starts from the @Before create, which makes a new
 * database in its own session with an update transaction. reopen commits and continues in a new
 * session, so later reads come from disk. DatabaseTestCase ends every session after each test, and
 * its fails helper checks the exact exception class.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.zenvenix.imp.ReferenceType;

/**
 * Graphs of user objects stored by reachability, changed, destroyed and found again.
 */
public class PersistentObjectsTest extends DatabaseTestCase {

    @Before
    public void create() {
        super.create();
    }

    @Test
    public void graphReadsBackEqual() {
        Person ann = new Person("Ann");
        // Sets one value of every primitive kind so that each one's stored form is read back and
        // compared.
        ann.b = 1; ann.c = 'c'; ann.s = 3; ann.i = 4; ann.l = 5L << 40; ann.f = 1.5f; ann.d = 2.25; ann.z = true;
        ann.numbers = new int[] { 7, 8, 9 };
        ann.tags = new String[] { "t", "a tag longer than eight" };
        // After the reopen the test expects scratch and skipped to come back as 0, while kept,
        // code and fixed keep their values.
        ann.scratch = 99;
        ann.kept = 77;
        ann.code = "EMBEDDED";
        ann.skipped = 55;
        ann.fixed = new int[] { 4, 5, 6 };
        ann.where = new Point();
        ann.where.x = 10;
        ann.where.y = -20;
        Person bob = new Person("Bob");
        ann.best = bob;
        bob.best = ann;
        // Cycles (Ann to Bob and back, the two Nodes to each other) and an array holding both
        // persons test that identity survives the round trip.
        ann.friends = new Person[] { bob, ann };
        Node one = new Node(1, "one"), two = new Node(2, "two");
        one.setNext(two);
        two.setNext(one);
        ann.node = one;
        db.createRoot("ann", ann);
        reopen(6);

        Person back = (Person) db.getRoot("ann");
        // The root comes back with a negative state, and the first accessor call, name(), loads it
        // and leaves the state non-negative.
        assertTrue(back.ODIObjectState < 0);
        assertEquals("Ann", back.name());
        assertTrue(back.ODIObjectState >= 0);
        assertEquals(1, back.b); assertEquals('c', back.c); assertEquals(3, back.s); assertEquals(4, back.i);
        assertEquals(5L << 40, back.l); assertEquals(1.5f, back.f, 0); assertEquals(2.25, back.d, 0); assertTrue(back.z);
        assertArrayEquals(new int[] { 7, 8, 9 }, back.numbers);
        assertArrayEquals(new String[] { "t", "a tag longer than eight" }, back.tags);
        assertEquals(0, back.scratch);
        assertEquals(77, back.kept);
        assertEquals("EMBEDDED", back.code);
        assertEquals(0, back.skipped);
        assertArrayEquals(new int[] { 4, 5, 6 }, back.fixed);
        assertEquals(10, back.where.x);
        assertEquals(-20, back.where.y);
        // Identity is kept: following best twice returns the very same instance, not a copy.
        assertSame(back, back.best().best());
        assertSame(back.best, back.friends[0]);
        assertSame(back, back.friends[1]);
        assertEquals("Bob", back.best().name());
        Node node = back.node;
        assertEquals("one", node.label());
        assertEquals(2, node.next().value());
        assertSame(node, node.next().next());
        // Asking for the same root again in this session returns the instance already in memory.
        assertSame(back, db.getRoot("ann"));
    }

    @Test
    public void exampleRunsAsTheReadmeSays() throws Exception {
        // Runs the example source file straight through the java launcher, with target/classes
        // relative to the working directory, and compares its whole output exactly.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "examples/Example.java", new File(tmp.getRoot(), "demo.odb").getPath()).redirectErrorStream(true).start();
        assertEquals("Author: Ada Writer\n  First Steps (1990) by Ada Writer\n  Second Thoughts (1995) by Ada Writer\n",
                new String(p.getInputStream().readAllBytes()));
        assertEquals(0, p.waitFor());
    }

    @Test
    public void equalStringsShareOneStoredString() {
        String text = "shared text of some length";
        // Two equal but distinct String instances come back as one shared instance after the
        // reopen.
        db.createRoot("a", new Object[] { text, new String(text) });
        reopen(6);
        Object[] both = (Object[]) db.getRoot("a");
        assertSame(both[0], both[1]);
    }

    /** Stores Ann, whose best friend is Bob, commits and begins another update transaction. */
    Person storeAnnAndBob() {
        Person ann = new Person("Ann");
        ann.best = new Person("Bob");
        db.createRoot("ann", ann);
        // The commit makes Ann and Bob persistent, and the returned in-memory ann stays usable in
        // the new update transaction.
        Transaction.current().commit();
        Transaction.begin(7);
        return ann;
    }

    @Test
    public void changesDestroyAndEviction() {
        Person ann = storeAnnAndBob();
        ann.setName("Anna");
        Person carl = new Person("Carl");
        // A direct field write is paired with an explicit ObjectStore.dirty, as Node.setNext does
        // inside its setter.
        ann.best().best = carl;
        ObjectStore.dirty(ann.best());
        // Abort undoes the rename and the new link, and Carl, reachable only through that link,
        // never became persistent.
        Transaction.current().abort();
        assertFalse(ObjectStore.isPersistent(carl));

        Transaction.begin(7);
        assertEquals("Ann", ann.name());
        assertNull(ann.best().best());
        ann.setName("Anna");
        Person dave = new Person("Dave");
        // Migrate makes Dave persistent without being a root; an unreferenced new Person is not.
        ObjectStore.migrate(dave, db, false);
        assertTrue(ObjectStore.isPersistent(dave));
        assertFalse(ObjectStore.isPersistent(new Person("nobody")));
        Person bob = ann.best();
        ann.best = null;
        ObjectStore.destroy(bob);
        // A destroyed object belongs to no session, while Ann stays in the current one.
        assertNull(Session.of(bob));
        assertSame(Session.getCurrent(), Session.of(ann));
        reopen(7);

        ann = (Person) db.getRoot("ann");
        ObjectStore.deepFetch(ann);
        assertEquals("Anna", ann.name);
        assertNull(ann.best);
        int persons = 0;
        for (Iterator it = Cluster.of(ann).getObjects(Person.class); it.hasNext(); persons++)
            assertNotEquals("Bob", ((Person) it.next()).name());
        // Two persons remain, Ann and Dave: Bob was destroyed and Carl's transaction was aborted.
        assertEquals(2, persons);

        ann.name = "changed in memory only";
        // The field was changed without marking the object dirty, so after eviction the accessor
        // reloads the stored "Anna". The same holds for evictAll.
        ObjectStore.evict(ann, 3);
        assertEquals("Anna", ann.name());
        ann.name = "again";
        ObjectStore.evictAll(3);
        assertEquals("Anna", ann.name());
    }

    @Test
    public void readOnlyDatabaseRefusesChanges() {
        db.createRoot("ann", new Person("Ann"));
        Transaction.current().commit();
        db.close();
        db = Database.open(path, Database.openReadOnly);
        // An update transaction on a database opened read-only must refuse both a change to a
        // stored object and a new migration.
        Transaction.begin(Database.openUpdate);
        fails(UpdateReadOnlyException.class, () -> ((Person) db.getRoot("ann")).setName("Anna"));
        fails(UpdateReadOnlyException.class, () -> ObjectStore.migrate(new Person("Bob"), db, false));
    }

    @Test
    public void abortedDestroyLeavesTheObjectAsItWas() {
        Person ann = storeAnnAndBob(), bob = ann.best();
        // Destroy followed by abort must restore Bob, who stays persistent, still linked from Ann
        // and readable.
        ObjectStore.destroy(bob);
        Transaction.current().abort();
        Transaction.begin(7);
        assertTrue(ObjectStore.isPersistent(bob));
        assertSame(bob, ann.best());
        assertEquals("Bob", bob.name());
    }

    @Test
    public void referenceToDestroyedObjectStaysDestroyed() {
        Person ann = storeAnnAndBob();
        ann.setName("Anna");
        ObjectStore.destroy(ann.best());
        reopen(6);
        // After a committed destroy, following the reference in a later session throws
        // ObjectNotFoundException.
        fails(ObjectNotFoundException.class, () -> ((Person) db.getRoot("ann")).best().name());
    }

    @Test
    public void arraysFoundByTheirClass() {
        db.createRoot("people", new Person[] { new Person("Ann") });
        db.createRoot("ints", new int[] { 1 });
        reopen(6);
        Cluster cluster = db.getDefaultSegment().getDefaultCluster();
        // Each array class is found on its own, and each iterator yields exactly the one stored
        // array.
        Iterator people = cluster.getObjects(Person[].class), ints = cluster.getObjects(int[].class);
        assertSame(db.getRoot("people"), people.next());
        assertSame(db.getRoot("ints"), ints.next());
        assertFalse(people.hasNext() || ints.hasNext());
    }

    @Test
    public void externalReferenceFindsTheObjectLater() {
        Node node = new Node(5, "five");
        db.createRoot("node", node);
        ExternalReference ref = new ExternalReference(node);
        Transaction.current().commit();
        Transaction.begin(6);
        // The external reference made in the update transaction resolves to the same instance
        // after the commit. A reference built again from the root is equal to it.
        assertSame(node, ref.getObject());
        assertEquals(5, node.value());
        assertEquals(ref, new ExternalReference(db.getRoot("node")));
    }

    @Test
    public void placements() {
        final Segment segment = db.getDefaultSegment();
        assertSame(segment, db.getSegment(0));
        Enumeration segments = db.getSegments();
        assertSame(segment, segments.nextElement());
        assertFalse(segments.hasMoreElements());
        assertEquals(0, segment.getSegmentId());
        Cluster cluster = segment.getDefaultCluster();
        assertEquals(0, cluster.getClusterId());
        long before = cluster.getSizeInBytes();
        Node node = new Node(1, "one");
        db.createRoot("node", node);
        for (int i = 0; i < 300; i++)
            ObjectStore.migrate(new Node(i, "node number " + i), cluster, false);
        Transaction.current().commit();
        Transaction.begin(7);
        assertTrue(cluster.getSizeInBytes() > before);
        assertSame(db, Database.of(node));
        assertSame(segment, Segment.of(node));
        assertSame(cluster, Cluster.of(node));
        assertSame(db, cluster.getDatabase());
        int nodes = 0, all = 0;
        for (Iterator it = cluster.getObjects(Node.class); it.hasNext(); nodes++)
            assertTrue(it.next() instanceof Node);
        for (Iterator it = cluster.getObjects(); it.hasNext(); it.next())
            all++;
        assertEquals(301, nodes);
        assertTrue(all > nodes);
        db.acquireLock(7, 0);
        cluster.acquireLock(6, 0);
        // With one segment 0, creating a segment, asking for segment 1 and destroying the default
        // cluster are all expected to throw.
        fails(SegmentException.class, () -> db.createSegment());
        fails(SegmentNotFoundException.class, () -> db.getSegment(1));
        fails(ClusterException.class, () -> Cluster.of(node).destroy());
    }

    @Test
    public void exhaustedIteratorGoesOnInALaterTransaction() {
        Cluster cluster = db.getDefaultSegment().getDefaultCluster();
        ObjectStore.migrate(new Node(1, "one"), cluster, false);
        Transaction.current().commit();
        Transaction.begin(7);
        Iterator it = cluster.getObjects(Node.class);
        it.next();
        // The iterator is exhausted here, yet after another Node is committed the same iterator
        // yields it.
        assertFalse(it.hasNext());
        Node two = new Node(2, "two");
        ObjectStore.migrate(two, cluster, false);
        Transaction.current().commit();
        Transaction.begin(7);
        assertTrue(cluster.getObjects(Node.class).hasNext());
        assertTrue(it.hasNext());
        assertSame(two, it.next());
    }

    @Test
    public void nullReferenceReadFromBytesIsNull() {
        byte[] bytes = { -1, -1, -1, -1, -1, -1, -1, -1 };
        // A run of all -1 bytes reads as a null reference at both widths. The 4-byte case starts
        // at offset 4, so it reads the last four bytes.
        assertTrue(ReferenceType.REF_8BYTE_LOCAL.makeReference(bytes, 0).isNull());
        assertTrue(ReferenceType.REF_4BYTE_LOCAL.makeReference(bytes, 4).isNull());
    }

    @Test
    public void changeSynchronizationSeesCreatedUpdatedDestroyed() {
        final List seen = new ArrayList();
        // The listener records only Node events. The expected order is the two creations at the
        // first commit, then the update and the destroy at the second.
        Session.getCurrent().addTransactionSynchronization(new BasicChangeSynchronization() {
            public void afterCreated(Object o) { if (o instanceof Node) seen.add("created " + ((Node) o).label()); }
            public void afterUpdated(Object o) { if (o instanceof Node) seen.add("updated " + ((Node) o).label()); }
            public void beforeDestroyed(Object o) { if (o instanceof Node) seen.add("destroyed " + ((Node) o).label()); }
        });
        Node a = new Node(1, "a"), b = new Node(2, "b");
        db.createRoot("a", a);
        ObjectStore.migrate(b, db, false);
        Transaction.current().commit();
        Transaction.begin(7);
        a.setNext(a);
        ObjectStore.destroy(b);
        Transaction.current().commit();
        assertEquals(Arrays.asList("created a", "created b", "updated a", "destroyed b"), seen);
    }

    @Test
    public void remapObjectFindsTheSameObjectInAnotherSession() {
        db.createRoot("node", new Node(3, "three"));
        Transaction.current().commit();
        Transaction.begin(6);
        Node mine = (Node) db.getRoot("node");
        Session first = Session.getCurrent();
        // Leaves the first session so that a second can open the database and resolve the first
        // session's object.
        Session.leave();

        Session second = RuntimeTest.join("second");
        Database.open(path, 6);
        Transaction.begin(6);
        // remapObject returns a different instance owned by the second session, carrying the same
        // stored value.
        Node theirs = (Node) second.remapObject(mine);
        assertNotSame(mine, theirs);
        assertSame(second, Session.of(theirs));
        assertEquals(3, theirs.value());
        Transaction.current().commit();
        Session.leave();
        // Rejoins the first session so the test ends in it, and endSessions then terminates both.
        first.join();
    }
}
