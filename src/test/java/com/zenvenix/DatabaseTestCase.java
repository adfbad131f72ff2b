package com.zenvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the tests that store data share: a database in a temporary folder, created and reopened
 * in sessions of the test's thread, and every session ended after each test.
 */
public abstract class DatabaseTestCase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected String path;
    protected Database db;

    @After
    public void endSessions() {
        for (Enumeration e = Session.activeSessions(); e.hasMoreElements();)
            ((Session) e.nextElement()).terminate();
    }

    /** Creates the database in a new session and begins an update transaction. */
    protected void create() {
        path = new File(tmp.getRoot(), "test.odb").getPath();
        Session.create("first", null).join();
        db = Database.create(path, 0644);
        Transaction.begin(7);
    }

    /**
     * Commits, closes, ends the session and opens the database in a new one, with a transaction
     * of the same mode: 6 to read, 7 to update.
     */
    protected void reopen(int mode) {
        if (Transaction.inTransaction())
            Transaction.current().commit();
        db.close();
        Session.getCurrent().terminate();
        Session.create("next", null).join();
        db = Database.open(path, mode);
        Transaction.begin(mode);
    }

    /** Runs r and checks that it throws exactly the expected exception. */
    public static void fails(Class expected, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            assertEquals(e.toString(), expected, e.getClass());
            return;
        }
        fail("no " + expected.getName());
    }
}
