package com.zenvenix.util;

import java.io.PrintStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The state carried through one recursive BTreeNode.checkValid walk. A failed check is
 * printed and recorded, and the walk goes on, so one call reports every fault it finds.
 */
class BTreeCheckValidInfo
{
    /**
     * Where failures are printed; null prints nothing.
     */
    private final PrintStream out;
    /**
     * The leaf visited last, whose links the next leaf is checked against.
     */
    BTreeNode prevLeaf;
    /**
     * Leaf entries counted so far; compared with the tree's size at the end.
     */
    int nItems = 0;
    /**
     * False once any check failed.
     */
    boolean ok = true;
    /**
     * The key visited last. It starts empty, which sorts before every key.
     */
    byte[] lastKey = new byte[0];
    /**
     * True once a leaf key has been visited.
     */
    boolean checkValue = false;
    /**
     * The values seen for the current run of equal keys. Compared by identity: one value may
     * appear under a key once, whatever its equals says.
     */
    Set lastKeyValues = Collections.newSetFromMap(new IdentityHashMap());

    BTreeCheckValidInfo(PrintStream out)
    {
        this.out = out;
    }

    /**
     * Records a failed check and prints msg. It does not throw, so the walk continues.
     */
    void assertFailure(String msg)
    {
        ok = false;
        if (out != null)
            out.println(msg);
    }

    void odiAssert(boolean test, String msg)
    {
        if (!test)
            assertFailure(msg);
    }
}
