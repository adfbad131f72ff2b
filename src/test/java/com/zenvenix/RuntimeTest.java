/*
 * Drives sessions, databases, transactions and roots only through their public static and instance
 * calls. Each test first joins a session to the calling thread, because databases and transactions
 * are used only inside a joined session. Data written in one transaction or session is checked
 * from a later one, after a commit, abort, close or terminate. Across these tests, transaction
 * type 7 allows updates and type 6 refuses them with UpdateReadOnlyException.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Sessions, databases, transactions and roots through the public API.
 */
public class RuntimeTest extends DatabaseTestCase {

    /**
     * Places every database file under tmp's root, so the tests never share a path.
     */
    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Creates a session with no properties and joins the calling thread to it, so the caller can
     * begin transactions at once.
     */
    static Session join(String name) {
        Session s = Session.create(name, null);
        s.join();
        return s;
    }

    @Test
    public void sessions() {
        Properties props = new Properties();
        props.setProperty("color", "blue");
        final Session s = Session.create("one", props);
        // Creating a session does not attach it to the thread; only join does.
        assertNull(Session.getCurrent());
        s.join();
        assertSame(s, Session.getCurrent());
        assertSame(s, Session.ofThread(Thread.currentThread()));
        assertEquals("blue", s.getSessionProperty("color"));
        assertSame(props, s.getSessionProperties());
        assertNotNull(s.getCounters(false));
        assertTrue(Session.activeSessions().hasMoreElements());
        // A thread already joined to one session is refused when it tries to join a second one.
        fails(WrongSessionException.class, () -> Session.create("two", null).join());
        // Leaving detaches the thread but keeps s alive, which is why s can be joined again below.
        Session.leave();
        assertNull(Session.getCurrent());

        s.join();
        Database.create(path("a.odb"), 0644);
        Transaction t = Transaction.begin(7);
        // Terminating the session while a transaction is open aborts that transaction and makes
        // the session unusable for joins and new transactions.
        s.terminate();
        assertTrue(t.isAborted());
        assertFalse(s.isActive());
        fails(NoSessionException.class, () -> s.join());
        fails(NoSessionException.class, () -> Transaction.begin(6));
        endSessions();

        Session g = Session.createGlobal("global", null);
        assertSame(g, Session.getGlobal());
        // While a global session exists, creating an ordinary session is refused; the last check
        // shows the reverse order is refused too.
        fails(ObjectStoreException.class, () -> Session.create("other", null));
        g.terminate();
        assertNull(Session.getGlobal());
        fails(ObjectStoreException.class, () -> { join("plain"); Session.createGlobal("late", null); });
    }

    @Test
    public void databases() {
        join("s");
        String p = path("db.odb");
        Database db = Database.create(p, 0644);
        assertTrue(db.isOpen());
        assertEquals(7, db.getOpenMode());
        assertEquals(p, db.getPath());
        Transaction t = Transaction.begin(7);
        // The size is taken before any root exists, so the later larger size proves the 1000-int
        // array reached the file.
        long empty = db.getSizeInBytes();
        db.createRoot("r", new int[1000]);
        // Database.of maps a stored object back to the database that holds it.
        assertSame(db, Database.of(db.getRoot("r")));
        assertNull(db.getHostName());
        t.commit();
        db.close();
        assertFalse(db.isOpen());
        // After close, the file still exists, so create on the same path is refused.
        fails(DatabaseAlreadyExistsException.class, () -> Database.create(p, 0644));
        fails(DatabaseNotFoundException.class, () -> Database.open(path("none.odb"), 6));

        db = Database.open(p, 6);
        assertEquals(6, db.getOpenMode());
        t = Transaction.begin(6);
        assertTrue(db.getSizeInBytes() > empty);
        t.commit();
        db.resync();
        db.close();
        db = Database.open(p, 7);
        db.destroy();
        assertFalse(new File(p).exists());
    }

    @Test
    public void transactions() {
        Session s = join("s");
        final Database db = Database.create(path("t.odb"), 0644);
        // Records callbacks in order, so the final assertion checks their exact sequence, not just
        // their presence.
        final List events = new ArrayList();
        s.addTransactionSynchronization(new BasicTransactionSynchronization() {
            public void afterBegin() { events.add("begin"); }
            public void beforeCompletion() { events.add("before"); }
            public void afterCompletion(boolean committed) { events.add("after " + committed); }
        });
        Transaction t = Transaction.begin(7);
        assertSame(t, Transaction.current());
        assertTrue(Transaction.inTransaction() && t.isActive());
        assertEquals(7, t.getType());
        db.createRoot("list", new String[] { "a string longer than eight" });
        t.commit(1);
        assertFalse(t.isActive() || t.isAborted() || Transaction.inTransaction());

        t = Transaction.begin(7);
        ((String[]) db.getRoot("list"))[0] = "changed";
        // The in-place edit is registered with dirty, and the abort must discard it, as the read
        // in the next transaction shows.
        ObjectStore.dirty(db.getRoot("list"));
        t.abort();
        assertTrue(t.isAborted());

        t = Transaction.begin(6);
        assertEquals("a string longer than eight", ((String[]) db.getRoot("list"))[0]);
        fails(UpdateReadOnlyException.class, () -> db.setRoot("list", null));
        t.commit(2);

        // No reference to this transaction is kept; throwing the AbortException is what ends it,
        // and the abort records "after false" without a "before" because beforeCompletion runs
        // only for commits.
        Transaction.begin(7);
        db.createRoot("doomed", "value");
        try {
            throw new AbortException("give up");
        } catch (AbortException e) {
            assertFalse(Transaction.inTransaction());
        }
        assertEquals(Arrays.asList("begin", "before", "after true", "begin", "after false", "begin",
                "before", "after true", "begin", "after false"), events);
        Transaction.begin(6);
        // The doomed root was never committed, so it is absent.
        fails(DatabaseRootNotFoundException.class, () -> db.getRoot("doomed"));
    }

    @Test
    public void rootsReadBackAfterReopen() {
        join("writer");
        final Database db = Database.create(path("r.odb"), 0644);
        Transaction.begin(7);
        db.createRoot("string", "a string of some length, \u00e9t\u00e9 \u4e2d");
        db.createRoot("integer", Integer.valueOf(42));
        db.createRoot("ints", new int[] { 1, 2, 3 });
        db.createRoot("strings", new String[] { "a", "long string value", null });
        db.createRoot("objects", new Object[] { "x", Long.valueOf(5), Double.valueOf(2.5), Integer.valueOf(7) });
        // A root that is created, reassigned and destroyed in one transaction leaves nothing
        // behind, as the read-back of "gone" confirms.
        db.createRoot("gone", "x");
        db.setRoot("gone", "y");
        db.destroyRoot("gone");
        fails(DatabaseRootAlreadyExistsException.class, () -> db.createRoot("string", null));
        Transaction.current().commit();
        db.close();
        // The writer session ends here, so the reader sees only what was written to the file.
        Session.getCurrent().terminate();

        join("reader");
        Database again = Database.open(path("r.odb"), 6);
        Transaction.begin(6);
        assertEquals("a string of some length, \u00e9t\u00e9 \u4e2d", again.getRoot("string"));
        assertEquals(Integer.valueOf(42), again.getRoot("integer"));
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) again.getRoot("ints"));
        assertArrayEquals(new String[] { "a", "long string value", null }, (String[]) again.getRoot("strings"));
        assertArrayEquals(new Object[] { "x", Long.valueOf(5), Double.valueOf(2.5), Integer.valueOf(7) },
                (Object[]) again.getRoot("objects"));
        List names = new ArrayList();
        for (DatabaseRootEnumeration e = again.getRoots(); e.hasMoreElements();)
            names.add(e.nextName());
        // Sorted because the enumeration order is not relied on.
        names.sort(null);
        assertEquals(Arrays.asList("integer", "ints", "objects", "string", "strings"), names);
        fails(DatabaseRootNotFoundException.class, () -> again.getRoot("gone"));
    }

    @Test
    public void openInsideTransactionWhileAnotherSessionHasItOpen() {
        join("first");
        String p = path("shared.odb");
        Database.create(p, 0644).close();
        // The first session keeps the database open, in mode 7, after it leaves.
        Database.open(p, 7);
        Session.leave();
        join("second");
        Transaction.begin(7);
        // A second session opens the same path inside its own transaction and can write to it and
        // read the root back.
        Database db = Database.open(p, 7);
        db.createRoot("r", "stored");
        Transaction.current().commit();
        Transaction.begin(6);
        assertEquals("stored", db.getRoot("r"));
    }
}
