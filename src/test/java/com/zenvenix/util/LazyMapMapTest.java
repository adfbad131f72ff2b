/*
 * Runs the LazyMapMap self-test, checks that allValues reaches a value past emptied submaps, that
 * concurrent gets of one key share a single value, and that Version.main prints exactly three
 * lines, using run() to capture console text.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.junit.Test;

import com.zenvenix.Version;

public class LazyMapMapTest {

    /**
     * Sends System.out and System.err into one buffer while r runs and restores both in finally,
     * so an exception from r still leaves the console as it was.
     */
    static String run(Runnable r) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(text));
        System.setErr(new PrintStream(text));
        try {
            r.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return text.toString();
    }

    @Test
    public void selfTestPasses() {
        String out = run(() -> LazyMapMap.main(new String[] { "200" }));
        assertTrue(out.contains("TEST SUCCESSFUL"));
    }

    @Test
    public void allValuesPassesEmptySubmaps() {
        // Each created value is its sub-key, so the first three gets store "old" under keys 1 to
        // 3.
        LazyMapMap map = new LazyMapMap() {
            protected Object createNew(Object key, Object subKey, Object[] args) {
                return subKey;
            }
        };
        for (int i = 1; i <= 3; i++)
            map.get(new Integer(i), "old", null);
        // After clearValues only key 3 gets a value again, so allValues must pass the emptied
        // submaps of keys 1 and 2 to reach "new".
        map.clearValues();
        map.get(new Integer(3), "new", null);
        Iterator values = map.allValues();
        assertTrue(values.hasNext());
        assertEquals("new", values.next());
    }

    @Test
    public void oneValuePerKeyAcrossThreads() throws InterruptedException {
        final LazyMap map = new LazyMap() {
            protected Object createNew(Object key, Object[] args) {
                try {
                    // The sleep keeps the first creation running while the other thread asks for
                    // the same key, so both gets overlap.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                return new Object();
            }
        };
        final Object[] got = new Object[1];
        Thread other = new Thread(() -> got[0] = map.get("k", null));
        other.start();
        Object mine = map.get("k", null);
        other.join();
        assertSame(mine, got[0]);
    }

    @Test
    public void versionPrintsItsThreeLines() {
        String out = run(() -> Version.main(new String[0]));
        assertTrue(out, out.equals("MAJOR_VERSION=1\nMINOR_VERSION=0.5\nBUILD_NUMBER=110\n"));
    }
}
