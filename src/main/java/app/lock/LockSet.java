package app.lock;

import java.util.HashMap;
import java.util.Map;

/**
 * Non-blocking read and write locks per key. Many readers may hold a key at once; a writer needs
 * it alone. A lock that cannot be taken at once is refused with false.
 */
public class LockSet {

    /** Readers per key, or WRITER while a writer holds it. Free keys have no entry. */
    private final Map<Object, Integer> holders = new HashMap<>();

    private static final int WRITER = -1;

    /**
     * False while a writer holds the key.
     */
    public synchronized boolean lockRead(final Object key) {
        final Integer count = holders.get(key);
        if (count == null) {
            holders.put(key, 1);
            return true;
        }
        if (count == WRITER) {
            return false;
        }
        holders.put(key, count + 1);
        return true;
    }

    public synchronized void unlockRead(final Object key) {
        final Integer count = holders.get(key);
        if (count == null || count == WRITER) {
            return;
        }
        if (count == 1) {
            holders.remove(key);
        } else {
            holders.put(key, count - 1);
        }
    }

    /**
     * False while any reader or writer holds the key.
     */
    public synchronized boolean lockWrite(final Object key) {
        if (holders.containsKey(key)) {
            return false;
        }
        holders.put(key, WRITER);
        return true;
    }

    public synchronized void unlockWrite(final Object key) {
        final Integer count = holders.get(key);
        if (count != null && count == WRITER) {
            holders.remove(key);
        }
    }
}
