package app.cache;

/**
 * The description stored with an object: a typed entry keyed by its file name.
 */
public interface CacheEntry {

    byte[] toBytes();

    String getKey();

    short getType();

    /**
     * The display name, which is the key.
     */
    default String getName() {
        return getKey();
    }
}
