package com.zenvenix.imp.sonic;

import org.junit.Test;

/**
 * The lock a session takes on a database file, asked again by its holder.
 */
public class LockTest {

    @Test
    public void lockTakenAgainByItsHolderIsReleasedByOneUnlock() {
        Lock lock = new Lock("db");
        lock.lock("a", false, false);
        lock.lock("a", true, false);
        lock.unlock("a");
        lock.lock("b", true, true);
    }
}
