package app.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Readers share a key; a writer needs it alone. */
public class LockSetTest {

    @Test
    public void writeExcludesRead() {
        final LockSet locks = new LockSet();
        assertTrue(locks.lockRead("a"));
        assertTrue(locks.lockRead("a"));
        assertFalse(locks.lockWrite("a"));
        locks.unlockRead("a");
        assertFalse(locks.lockWrite("a"));
        locks.unlockRead("a");
        assertTrue(locks.lockWrite("a"));
        assertFalse(locks.lockRead("a"));
        assertFalse(locks.lockWrite("a"));
        assertTrue(locks.lockRead("b"));
        locks.unlockWrite("a");
        assertTrue(locks.lockRead("a"));
    }
}
