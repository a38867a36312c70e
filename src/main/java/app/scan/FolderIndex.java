/*
 * Thread-safe string index holding plain key-to-value entries, plus per-key sets of tags and of
 * list values, all guarded by the instance lock. Sets are created on the first add, so the getters
 * return null for keys never added.
 */
package app.scan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FolderIndex {
    private final Map values = new HashMap();
    private final Map tagsByKey = new HashMap();
    private final Map listsByKey = new HashMap();

    /**
     * Takes the key only to fit the function shape computeIfAbsent needs. Each key gets its own
     * empty set.
     */
    private static Set newTagSet(Object key) {
        return new HashSet();
    }

    private static Set newValueSet(Object key) {
        return new HashSet();
    }

    synchronized void addToList(String key, String value) {
        ((Set)this.listsByKey.computeIfAbsent(key, FolderIndex::newValueSet)).add(value);
    }

    synchronized String get(String key) {
        return (String)this.values.get(key);
    }

    /**
     * Returns the stored set itself, not a copy, so later adds for this key show up in it.
     */
    synchronized public Set getList(String key) {
        return (Set)this.listsByKey.get(key);
    }

    synchronized Set getTags(String key) {
        return (Set)this.tagsByKey.get(key);
    }

    synchronized void put(String key, String value) {
        this.values.put(key, value);
    }

    synchronized void putWithTag(String key, String value, String tag) {
        this.values.put(key, value);
        // A null tag stores the value without creating a tag set, so getTags can stay null for
        // this key.
        if (tag != null) {
            ((Set)this.tagsByKey.computeIfAbsent(key, FolderIndex::newTagSet)).add(tag);
        }
    }
}
