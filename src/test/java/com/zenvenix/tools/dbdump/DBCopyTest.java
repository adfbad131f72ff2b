package com.zenvenix.tools.dbdump;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenix.Database;
import com.zenvenix.DatabaseTestCase;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.tools.dbdump.workitem.WorkItem;
import com.zenvenix.tools.dbdump.workitem.WorkerThread;
import com.zenvenix.util.OSHashMap;
import com.zenvenix.util.OSHashSet;
import com.zenvenix.util.OSSmallSet;
import com.zenvenix.util.OSTreeMapString;
import com.zenvenix.util.OSVector;

import sample.Part;

/**
 * DBCopy and DBDump, each run as a program on a database the test made.
 */
public class DBCopyTest extends DatabaseTestCase {

    /** Runs a program in a new JVM in the test's folder; returns its standard output. */
    String run(Object... args) throws Exception {
        List command = new ArrayList();
        command.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        for (int i = 0; i < args.length; i++)
            command.add(args[i].toString());
        Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Several roots that share objects, with arrays and collections. */
    String makeDatabase() {
        String path = new File(tmp.getRoot(), "source.odb").getPath();
        Session.create("maker", null).join();
        Database db = Database.create(path, 0644);
        Transaction.begin(7);
        Part shared = new Part("shared by the roots", 7);
        Part box = new Part("a box", 1);
        box.sizes = new int[] { 1, 2, 3 };
        box.tags = new String[] { "a tag of the box", "t2" };
        box.other = shared;
        shared.other = box;
        OSVector vector = new OSVector();
        vector.add("a string in a vector");
        vector.add(shared);
        vector.add(Integer.valueOf(5));
        vector.add(new Part("in the vector", 9));
        box.extra = vector;
        db.createRoot("box", box);
        db.createRoot("shared", shared);
        db.createRoot("vector", vector);
        OSHashMap map = new OSHashMap();
        map.put("k1", shared);
        map.put("key two", new Part("a map value", 3));
        db.createRoot("map", map);
        OSSmallSet set = new OSSmallSet();
        set.add(box);
        set.add("x");
        db.createRoot("set", set);
        OSTreeMapString tree = new OSTreeMapString(db);
        tree.put("b", new Part("in the tree", 2));
        tree.put("a", "a string in the tree");
        db.createRoot("tree", tree);
        Transaction.current().commit();
        db.close();
        Session.getCurrent().terminate();
        return path;
    }

    /** Commits and closes the database that create() made; returns its path. */
    String close() {
        Transaction.current().commit();
        db.close();
        Session.getCurrent().terminate();
        return path;
    }

    /** Opens a database to read in a new session. */
    static Database read(String path) {
        Session.create("reader", null).join();
        Database read = Database.open(path, 6);
        Transaction.begin(6);
        return read;
    }

    static String withoutName(String show) {
        return show.substring(show.indexOf("\n", show.indexOf("Database Name:")));
    }

    @Test
    public void copyReadsBackEqual() throws Exception {
        String source = makeDatabase();
        String target = new File(tmp.getRoot(), "copy.odb").getPath();
        run(DBCopy.class.getName(), source, target, "2");
        String showDB = "com.zenvenix.tools.ShowDB";
        assertEquals(withoutName(run(showDB, source)), withoutName(run(showDB, target)));
        assertEquals(run(DBDump.class.getName(), source).replaceAll("@\\w+", ""),
                run(DBDump.class.getName(), target).replaceAll("@\\w+", ""));
        assertFalse(new File(tmp.getRoot(), "state.odb").exists());

        Session.create("reader", null).join();
        Database copy = Database.open(target, 6);
        Transaction.begin(6);
        Part box = (Part) copy.getRoot("box");
        Part shared = (Part) copy.getRoot("shared");
        ObjectStore.fetch(box);
        ObjectStore.fetch(shared);
        assertSame(box, shared.other);
        assertSame(shared, box.other);
        assertArrayEquals(new int[] { 1, 2, 3 }, box.sizes);
        assertSame(copy.getRoot("vector"), box.extra);
        assertSame(copy.getRoot("shared"), ((OSHashMap) copy.getRoot("map")).get("k1"));
        assertEquals("a string in the tree", ((OSTreeMapString) copy.getRoot("tree")).get("a"));

        assertEquals("Must specify at least source and target\n", new String(new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DBCopy.class.getName(), source).start().getErrorStream().readAllBytes()));
    }

    @Test
    public void dumpAsTextAndXml() throws Exception {
        String source = makeDatabase();
        String text = run(DBDump.class.getName(), source);
        assertTrue(text, text.startsWith("root box\nstart:sample.Part\n  name value:a box\n  count value:1\n  sizes1,2,3,\n"));
        assertTrue(text.contains("root tree\n  map [a] value:a string in the tree\n  map [b] \n  start:sample.Part\n"));

        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(run(DBDump.class.getName(), "-xml", source).getBytes()));
        assertEquals("database", xml.getDocumentElement().getTagName());
        org.w3c.dom.NodeList parts = xml.getElementsByTagName("sample_Part");
        int written = 0;
        for (int i = 0; i < parts.getLength(); i++)
            if (((org.w3c.dom.Element) parts.item(i)).hasAttribute("obj_id"))
                written++;
        assertEquals(5, written);
        assertEquals("k1", ((org.w3c.dom.Element) xml.getElementsByTagName("MapElement").item(0)).getAttribute("key"));
    }

    @Test
    public void copyArrayOfObjects() throws Exception {
        create();
        Part owner = new Part("owner", 1);
        Part first = new Part("first", 2);
        Part second = new Part("second", 3);
        first.other = owner;
        second.other = owner;
        owner.extra = new Part[] { first, second };
        db.createRoot("owner", owner);
        db.createRoot("second", second);
        String target = new File(tmp.getRoot(), "copy.odb").getPath();
        run(DBCopy.class.getName(), close(), target, "1");

        Database copy = read(target);
        Part copiedOwner = (Part) copy.getRoot("owner");
        ObjectStore.fetch(copiedOwner);
        Part[] parts = (Part[]) copiedOwner.extra;
        ObjectStore.fetch(parts[0]);
        ObjectStore.fetch(parts[1]);
        assertEquals("first", parts[0].name);
        assertSame(copiedOwner, parts[0].other);
        assertSame(copiedOwner, parts[1].other);
        assertSame(copy.getRoot("second"), parts[1]);
    }

    @Test
    public void copyAndDumpRootsOfPlainValues() throws Exception {
        create();
        db.createRoot("number", Integer.valueOf(5));
        db.createRoot("sizes", new int[] { 1, 2 });
        db.createRoot("text", "a string");
        String target = new File(tmp.getRoot(), "copy.odb").getPath();
        run(DBCopy.class.getName(), close(), target);
        assertEquals("root number\nvalue:5\nroot sizes\nvalue:1,2,\nroot text\nvalue:a string\n", run(DBDump.class.getName(), target));

        Database copy = read(target);
        assertEquals(Integer.valueOf(5), copy.getRoot("number"));
        assertArrayEquals(new int[] { 1, 2 }, (int[]) copy.getRoot("sizes"));
        assertEquals("a string", copy.getRoot("text"));
    }

    @Test
    public void xmlRefersToCollectionElementsWrittenBefore() throws Exception {
        create();
        Part first = new Part("first", 1);
        first.other = new Part("second", 2);
        db.createRoot("a", first);
        OSHashSet set = new OSHashSet();
        set.add(first);
        set.add(first.other);
        set.add("x");
        db.createRoot("b", set);
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(run(DBDump.class.getName(), "-xml", close()).getBytes()));
        assertEquals(3, xml.getElementsByTagName("CollectionElement").getLength());
    }

    @Test
    public void xmlWritesControlCharactersAParserReads() throws Exception {
        create();
        db.createRoot("a", new Part("a\u0000b", 1));
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(run(DBDump.class.getName(), "-xml", close()).getBytes()));
        assertEquals("a\uFFFDb", xml.getElementsByTagName("name").item(0).getTextContent());
    }

    @Test
    public void xmlOfANestedClassParses() throws Exception {
        create();
        db.createRoot("a", new Part.Inner("nested", 1));
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(run(DBDump.class.getName(), "-xml", close()).getBytes()));
        assertEquals(1, xml.getElementsByTagName("sample_Part_Inner").getLength());
    }

    @Test
    public void cleanupAfterCopyKeepsTheCopy() throws Exception {
        String target = new File(tmp.getRoot(), "copy.odb").getPath();
        DBCopy dbcopy = new DBCopy(makeDatabase(), target, tmp.getRoot().getPath());
        final List logged = new ArrayList();
        dbcopy.setLogger(new LogTarget() {
            public void log(String level, String message) {
                if (RESULT.equals(level))
                    logged.add(message);
            }
        });
        dbcopy.copy();
        dbcopy.cleanup();
        assertEquals("[]", logged.toString());
        Part box = (Part) read(target).getRoot("box");
        ObjectStore.fetch(box);
        assertEquals("a box", box.name);
    }

    @Test
    public void sourceNotEndingInLowerCaseOdbIsKept() throws Exception {
        File upper = new File(tmp.getRoot(), "SOURCE.ODB");
        assertTrue(new File(makeDatabase()).renameTo(upper) && new File(tmp.getRoot(), "source.log").renameTo(new File(tmp.getRoot(), "SOURCE.log")));
        assertTrue(run(DBDump.class.getName(), upper).startsWith("root box\n"));
        File other = new File(tmp.getRoot(), "source.db");
        assertTrue(upper.renameTo(other));
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                DBDump.class.getName(), other.getPath()).start().waitFor();
        assertTrue(other.exists());
    }

    @Test
    public void workerRunsEveryItemQueuedBeforeDone() throws Exception {
        WorkerThread worker = new WorkerThread();
        worker.start();
        final int[] ran = new int[1];
        for (int i = 0; i < 3; i++)
            worker.addWorkItem(new WorkItem("count") {
                public void execute() throws Exception {
                    Thread.sleep(20);
                    ran[0]++;
                }
            });
        worker.done();
        assertEquals(3, ran[0]);
    }

    @Test
    public void workerReportsAFailureOverBeforeTheWait() throws Exception {
        final WorkerThread worker = new WorkerThread();
        worker.start();
        final Thread[] runner = new Thread[1];
        final WorkItem fails = new WorkItem("fails") {
            public void execute() throws Exception {
                runner[0] = Thread.currentThread();
                throw new Exception("item failed");
            }
        };
        final Throwable[] thrown = new Throwable[1];
        Thread caller = new Thread() {
            public void run() {
                try {
                    worker.addWorkItem(fails, true);
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
            }
        };
        // The item's lock is held until the worker has run the item and both threads wait for it.
        synchronized (fails) {
            caller.start();
            while (caller.getState() != Thread.State.BLOCKED || runner[0] == null || runner[0].getState() != Thread.State.BLOCKED)
                Thread.yield();
        }
        caller.join();
        assertEquals("item failed", thrown[0].getCause().getMessage());
    }

    @Test
    public void dumpListsANullElement() throws Exception {
        create();
        OSVector vector = new OSVector();
        vector.add("s");
        vector.add(null);
        db.createRoot("v", vector);
        assertEquals("root v\n  [0]s\n  [1]null\n", run(DBDump.class.getName(), close()));
    }
}
