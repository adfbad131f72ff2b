/*
 * Tests the ShowDB, CheckDB and GCDB tools against databases built here. makeDatabase writes roots
 * into a file in the temporary folder, commits, closes and ends its session. run then starts each
 * tool in a new JVM and checks the exit status and the output. Some runs leave the test classes
 * off the class path, so the tool must handle stored classes it cannot load; runs that need those
 * classes pass true. Tests that change a database between tool runs open their own session, commit
 * and close first, because the tool reads the file from another process.
 */
package com.zenvenix.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.DatabaseTestCase;
import com.zenvenix.Node;
import com.zenvenix.ObjectStore;
import com.zenvenix.Person;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.DynamicPersistent;

/**
 * ShowDB, CheckDB and GCDB, each run as a program on a database the test made.
 */
public class ToolsTest extends DatabaseTestCase {

    /** Runs a program in a new JVM; the first element of the result is the exit status. */
    static String[] run(boolean withTestClasses, Object... args) throws Exception {
        // The command is this JVM's own java binary, then -cp and a class path, then each
        // argument's toString, so File arguments become their paths.
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        String classPath = System.getProperty("java.class.path");
        // With false the path holds only target/classes, so classes built under src/test such as
        // Item, Book and Shelf are absent in the child process.
        command.add(withTestClasses ? classPath : new File("target/classes").getAbsolutePath());
        for (int i = 0; i < args.length; i++)
            command.add(args[i].toString());
        // Merging standard error into the output lets tests find exception names such as
        // DatabaseNotFoundException. Reading the whole stream before waitFor keeps a child with
        // much output from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] { Integer.toString(p.waitFor()), out };
    }

    /** A database with a root graph of people and nodes; returns its path. */
    String makeDatabase(String name) {
        // The box root reaches three Item objects and one Item array; the nodes root holds two
        // linked Node objects.
        Item box = new Item("a box of parts", 1);
        box.parts = new Item[] { new Item("first part", 2), new Item("second part", 3) };
        Node one = new Node(1, "one");
        one.setNext(new Node(2, "two"));
        // Roots go in as name then value; showDB expects exactly these two roots.
        return makeDatabase(name, "box", box, "nodes", one);
    }

    /** A database holding the given roots, each name followed by its value; returns its path. */
    String makeDatabase(String name, Object... roots) {
        String path = new File(tmp.getRoot(), name).getPath();
        Session.create("maker", null).join();
        Database db = Database.create(path, 0644);
        Transaction.begin(7);
        // Pairs are read two at a time, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < roots.length; i += 2)
            db.createRoot((String) roots[i], roots[i + 1]);
        // Commit, close and session end must all happen before a tool opens the file in its own
        // process.
        Transaction.current().commit();
        db.close();
        Session.getCurrent().terminate();
        return path;
    }

    /** A class whose field's class has no stored object. */
    public static class Book extends DynamicPersistent {
        /**
         * No Shelf is ever stored, so the tools learn Shelf only as the class of this field.
         */
        public Shelf shelf;
        public Book() { }
        public Book(ClassInfo ci) { super(ci); }
    }

    public static class Shelf extends DynamicPersistent {
        public Shelf(ClassInfo ci) { super(ci); }
    }

    @Test
    public void showDB() throws Exception {
        // On failure the assertion message is the tool's output. Without options, ShowDB lists
        // roots and per-class counts but no OIDs.
        String path = makeDatabase("show.odb");
        String[] plain = run(false, ShowDB.class.getName(), path);
        assertEquals(plain[1], "0", plain[0]);
        assertTrue(plain[1].contains("There are 2 roots:"));
        assertTrue(plain[1].contains("  Name: nodes\n  Type: com.zenvenix.Node\n"));
        assertFalse(plain[1].contains("OID:"));
        assertTrue(plain[1].matches("(?s).*\n +2 +\\d+  com.zenvenix.Node\n.*"));

        String[] objects = run(false, ShowDB.class.getName(), "-showObjs", path);
        assertTrue(objects[1].contains("OID:"));
        assertTrue(objects[1].matches("(?s).*\n +0x\\w+ +\\d+  com.zenvenix.tools.Item\n.*"));
        String[] data = run(false, ShowDB.class.getName(), "-showData", path);
        assertTrue(data[1].contains("Value: \"a box of parts\""));

        // The query needs Item on the class path, so this run passes true. It selects Items with
        // count above 1: the two parts, counts 2 and 3, match; the box, count 1, does not. No Node
        // rows appear.
        String[] query = run(true, ShowDB.class.getName(), "-showObjs", "-query", Item.class.getName() + "::count > 1 && name != \"none\"", path);
        assertTrue(query[1], query[1].matches("(?s).*\n +2 +\\d+  com.zenvenix.tools.Item\n.*"));
        assertFalse(query[1].matches("(?s).*\n +0x\\w+ +\\d+  com.zenvenix.Node\n.*"));

        // With no arguments ShowDB exits with status 1 and prints usage; a missing file also exits
        // with 1.
        String[] usage = run(false, ShowDB.class.getName());
        assertEquals("1", usage[0]);
        assertTrue(usage[1].startsWith("usage: osjshowdb"));
        String[] missing = run(false, ShowDB.class.getName(), new File(tmp.getRoot(), "none.odb"));
        assertEquals("1", missing[0]);
        assertTrue(missing[1].contains("DatabaseNotFoundException"));
    }

    @Test
    public void checkDBReportsABadReference() throws Exception {
        String path = makeDatabase("check.odb");
        String[] sound = run(false, CheckDB.class.getName(), path);
        assertEquals(sound[1], "0", sound[0]);
        // A sound database gives exit status 0 and no output at all.
        assertEquals("", sound[1]);

        Session.create("breaker", null).join();
        Database db = Database.open(path, 7);
        Transaction.begin(7);
        // Destroying node two while node one still refers to it leaves a dangling reference for
        // CheckDB to find.
        ObjectStore.destroy(((Node) db.getRoot("nodes")).next());
        Transaction.current().commit();
        db.close();
        String[] bad = run(false, CheckDB.class.getName(), path);
        assertTrue(bad[1], bad[1].contains("contains an invalid reference to"));
        assertTrue(bad[1].contains("was not found"));
    }

    @Test
    public void gcDBReclaimsUnreachableObjects() throws Exception {
        String path = makeDatabase("gc.odb");
        Session.create("cutter", null).join();
        Database db = Database.open(path, 7);
        Transaction.begin(7);
        Node one = (Node) db.getRoot("nodes");
        // Clearing next and dropping the box root cuts node two and the whole box graph loose;
        // GCDB is expected to reclaim 8 objects.
        one.setNext(null);
        db.destroyRoot("box");
        Transaction.current().commit();
        db.close();

        // -detail adds property lines such as Unreferenced Objects=8 after the summary line.
        String[] gc = run(true, GCDB.class.getName(), "-detail", path);
        assertEquals(gc[1], "0", gc[0]);
        assertTrue(gc[1], gc[1].startsWith("Reclaimed 8 unreachable objects.\n"));
        assertTrue(gc[1].contains("Unreferenced Objects=8"));
        // A second run finds nothing left to reclaim.
        String[] again = run(true, GCDB.class.getName(), path);
        assertEquals("Reclaimed 0 unreachable objects.\n", again[1]);

        Transaction.begin(6);
        db = Database.open(path, 6);
        // The cutter session is still current here, so it reads the collected file back: node one
        // survives and only the nodes root is left.
        assertEquals(1, ((Node) db.getRoot("nodes")).value());
        assertEquals(Arrays.asList("nodes"), roots(db));
    }

    @Test
    public void toolsBuildAFieldClassWithNoStoredObject() throws Exception {
        String path = makeDatabase("book.odb", "root", new Book());
        String[] show = run(false, ShowDB.class.getName(), path);
        assertEquals(show[1], "0", show[0]);
        assertTrue(show[1].contains("Type: " + Book.class.getName()));
        // CheckDB prints nothing and GCDB finds nothing to reclaim, even though Book's shelf field
        // names a class with no stored object.
        assertEquals("", run(false, CheckDB.class.getName(), path)[1]);
        assertEquals("Reclaimed 0 unreachable objects.\n", run(false, GCDB.class.getName(), path)[1]);
    }

    @Test
    public void gcDBStopsOnALayoutThatDoesNotMatch() throws Exception {
        String path = makeDatabase("embedded.odb", "root", new Person[] { new Person("ann"), new Person("bob") });
        // Without the test classes GCDB stops with a Size mismatch error on this Person array.
        // ShowDB with them lists the two Person objects.
        String[] gc = run(false, GCDB.class.getName(), path);
        assertTrue(gc[1], gc[1].contains("java.lang.Error: Size mismatch"));
        String[] show = run(true, ShowDB.class.getName(), path);
        assertTrue(show[1], show[1].matches("(?s).*\n +2 +\\d+  com.zenvenix.Person\n.*"));
    }

    /**
     * Collects the root names in the order getRoots enumerates them.
     */
    static List roots(Database db) {
        List names = new ArrayList();
        for (Enumeration e = db.getRoots(); e.hasMoreElements();)
            names.add(e.nextElement());
        return names;
    }
}
