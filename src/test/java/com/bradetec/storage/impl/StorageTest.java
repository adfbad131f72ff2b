/*
 * Tests the storage engine through IStorage: objects written in transactions, read back after a
 * reopen, undone by rollback, and recovered after a child JVM dies in the middle of a transaction.
 * It also checks what LogRecoveryUtility prints for the log beside each database. Helpers build
 * repeatable byte patterns, read whole objects sized from their info, and open a Storage by path.
 * The class also serves as the child program: main either holds a storage open, or commits one
 * value and halts inside a second transaction, and the parent tests read its standard output.
 */
package com.bradetec.storage.impl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradetec.storage.IObjectInfo;
import com.bradetec.storage.IPageTypes;
import com.bradetec.storage.IStorage;

/**
 * The storage engine through IStorage, and LogRecoveryUtility on a log that the engine wrote.
 */
public class StorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Repeatable content: byte i is i*7+seed, wrapped to a byte, so bytes(3, 2) is {2, 9, 16}.
     * Different seeds give different arrays, so a check can tell which version of an object came
     * back.
     */
    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (i * 7 + seed);
        return b;
    }

    /**
     * Returns null when get(key) finds no object, as for a deleted key. Otherwise the buffer is
     * sized from getSize, so an object that grew is read at its new length.
     */
    static byte[] read(IStorage s, long key) throws Exception {
        IObjectInfo info = s.get(key);
        if (info == null)
            return null;
        byte[] b = new byte[info.getSize()];
        s.get(key, b, 0);
        return b;
    }

    static IStorage open(String path, boolean create, HashMap params) throws Exception {
        IStorage s = new Storage();
        s.open(path, create, params);
        return s;
    }

    @Test
    public void storesObjectsAcrossReopen() throws Exception {
        String path = new File(tmp.getRoot(), "a.odb").getPath();
        IStorage s = open(path, true, new HashMap());
        s.begin();
        int[] sizes = { 10, 300, 20000 };
        long[] keys = new long[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            // The class types are 40, 41 and 42, so keys[2] is later expected to report 42. The
            // sizes range from 10 bytes to 20000.
            keys[i] = s.allocate(40 + i, IPageTypes.HEADERS_PAGE, sizes[i]);
            s.update(keys[i], bytes(sizes[i], i), 0, sizes[i]);
        }
        long gone = s.allocate(50, IPageTypes.INDEX_PAGE, 16);
        s.update(gone, bytes(16, 9), 0, 16);
        s.commit();

        s.begin();
        // Grows the 10-byte object to 500 bytes, and delete must return the 16-byte size of the
        // object it removes.
        s.update(keys[0], bytes(500, 5), 0, 500);
        assertEquals(16, s.delete(gone));
        s.commit();
        s.close();

        s = open(path, false, new HashMap());
        assertArrayEquals(bytes(500, 5), read(s, keys[0]));
        assertArrayEquals(bytes(300, 1), read(s, keys[1]));
        assertArrayEquals(bytes(20000, 2), read(s, keys[2]));
        assertEquals(42, s.get(keys[2]).getClassType());
        assertNull(s.get(gone));
        // Three objects are left: the deleted one is gone from both get and getList.
        assertEquals(3, s.getList().length);
        s.close();
    }

    @Test
    public void rollbackDiscardsTheTransaction() throws Exception {
        String path = new File(tmp.getRoot(), "b.odb").getPath();
        IStorage s = open(path, true, new HashMap());
        s.begin();
        long key = s.allocate(1, IPageTypes.HEADERS_PAGE, 100);
        s.update(key, bytes(100, 1), 0, 100);
        s.commit();

        s.begin();
        s.update(key, bytes(100, 2), 0, 100);
        long added = s.allocate(1, IPageTypes.HEADERS_PAGE, 100);
        s.update(added, bytes(100, 3), 0, 100);
        // Rolls back both the update of a committed object and an allocation made in the same
        // transaction.
        s.rollback();
        assertArrayEquals(bytes(100, 1), read(s, key));
        assertNull(s.get(added));
        s.close();
    }

    /** The lines that LogRecoveryUtility prints for the log beside the database at path. */
    static String[] listLog(String path) throws Exception {
        // System.out is restored in finally, so a failing main cannot leave later output captured
        // in this buffer.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(text));
        try {
            LogRecoveryUtility.main(new String[] { path.replace(".odb", ".log") });
        } finally {
            System.setOut(old);
        }
        return text.toString().split("\n");
    }

    @Test
    public void listsEveryNoteOfALogOverManyPages() throws Exception {
        String path = new File(tmp.getRoot(), "d.odb").getPath();
        HashMap params = new HashMap();
        // A threshold of 1 makes the transaction's pages reach disk and the log before the commit,
        // which the log listing below relies on.
        params.put(PageManager.WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER, Integer.valueOf(1));
        IStorage s = open(path, true, params);
        s.begin();
        long[] keys = new long[12];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = s.allocate(1, IPageTypes.HEADERS_PAGE, 7000);
            s.update(keys[i], bytes(7000, i), 0, 7000);
        }
        s.commit();
        s.begin();
        for (int i = 0; i < keys.length; i++)
            s.update(keys[i], bytes(7000, i + 1), 0, 7000);
        // The log is listed while the second transaction is still open, so it still holds that
        // transaction's notes.
        String[] lines = listLog(path);
        s.rollback();
        s.close();
        // A Replace note and a RecentTransaction note for each page, in page order.
        assertEquals(24, lines.length);
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], lines[i].matches("Location: \\d+ Note \\d+ .* page num " + (i / 2 + 1)));
    }

    /** Opening path fails with an IOException and leaves s closed. */
    static void failsToOpen(Storage s, String path) throws Exception {
        try {
            s.open(path, false, new HashMap());
            fail(path);
        } catch (IOException e) {
            assertFalse(s.isOpen());
        }
    }

    @Test
    public void failedOpenLeavesTheStorageClosedAndUnlocked() throws Exception {
        Storage s = new Storage();
        // Both opens must fail: one names a .dat file, the other a missing .odb with create false.
        failsToOpen(s, new File(tmp.getRoot(), "e.dat").getPath());
        failsToOpen(s, new File(tmp.getRoot(), "missing.odb").getPath());
        s.close();
        String path = new File(tmp.getRoot(), "e.odb").getPath();
        open(path, true, new HashMap()).close();
        File log = new File(path.replace(".odb", ".log")), kept = new File(tmp.getRoot(), "kept");
        // Moves the log aside and puts a directory in its place, so the open gets past the
        // database file and then fails on the log.
        assertTrue(log.renameTo(kept) && log.mkdir());
        failsToOpen(s, path);
        assertTrue(log.delete() && kept.renameTo(log));
        // After the log is restored the open succeeds, which shows the failed attempt left no lock
        // behind.
        open(path, false, new HashMap()).close();
    }

    @Test
    public void openLockedByAnotherProcessKeepsNoFileOpen() throws Exception {
        String path = new File(tmp.getRoot(), "f.odb").getPath();
        open(path, true, new HashMap()).close();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), StorageTest.class.getName(), path, "hold").start();
        try {
            // Blocks until the child prints "open", so the child holds the storage before this
            // process tries to open it.
            assertEquals('o', p.getInputStream().read());
            failsToOpen(new Storage(), path);
            // Counts the entries in /proc/self/fd after one failed open, so descriptors opened
            // once by that first attempt are in the baseline. Five more failed opens must not add
            // to the count.
            int before = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 5; i++)
                failsToOpen(new Storage(), path);
            assertTrue(new File("/proc/self/fd").list().length <= before);
        } finally {
            p.destroy();
        }
    }

    /**
     * Run in a child JVM: commits one value, then writes pages of an uncommitted transaction to
     * disk and dies without closing; with a second argument, holds the storage open for a minute.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            // Holding branch: keeps the storage open for a minute without closing it, and the
            // parent destroys the process sooner.
            open(args[0], false, new HashMap());
            System.out.println("open");
            Thread.sleep(60000);
            return;
        }
        // Threshold 1 writes the uncommitted pages to disk before the halt, so recovery has real
        // work to undo.
        HashMap params = new HashMap();
        params.put(PageManager.WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER, Integer.valueOf(1));
        IStorage s = open(args[0], true, params);
        s.begin();
        long key = s.allocate(1, IPageTypes.HEADERS_PAGE, 100);
        s.update(key, bytes(100, 1), 0, 100);
        s.commit();
        s.begin();
        s.update(key, bytes(100, 2), 0, 100);
        for (int i = 0; i < 20; i++) {
            long k = s.allocate(1, IPageTypes.HEADERS_PAGE, 3000);
            s.update(k, bytes(3000, i), 0, 3000);
        }
        // The key goes to the parent through standard output, flushed before halt because halt
        // runs no shutdown hooks and closes nothing.
        System.out.println(key);
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    @Test
    public void recoversToLastCommitAfterADeadProcess() throws Exception {
        String path = new File(tmp.getRoot(), "c.odb").getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), StorageTest.class.getName(), path)
                .redirectErrorStream(true).start();
        // Standard error is merged into the output, so a stack trace from the child makes
        // Long.parseLong fail.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        long key = Long.parseLong(out);

        // The log that the dead process left holds its undo notes.
        String[] lines = listLog(path);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], lines[i].matches("Location: \\d+ Note \\d+ .* page num \\d+"));

        IStorage s = open(path, false, new HashMap());
        // Opening again must recover the committed bytes(100, 1), not the uncommitted bytes(100,
        // 2). It must also drop all twenty uncommitted objects, which leaves a single object.
        assertArrayEquals(bytes(100, 1), read(s, key));
        assertEquals(1, s.getList().length);
        s.close();
    }
}
