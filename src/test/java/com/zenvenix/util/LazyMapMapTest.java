package com.zenvenix.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.zenvenix.Version;

public class LazyMapMapTest {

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
    public void versionPrintsItsThreeLines() {
        String out = run(() -> Version.main(new String[0]));
        assertTrue(out, out.equals("MAJOR_VERSION=1\nMINOR_VERSION=0.5\nBUILD_NUMBER=110\n"));
    }
}
