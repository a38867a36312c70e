package loading;

/**
 * Receives bitmaps the preview loader produces for a key (an object or a list item).
 */
public interface LoadCallback {

    /**
     * Called with the loaded bitmap; isFinal is false when a newer render may still follow.
     */
    void onLoaded(Object key, Object bitmap, boolean isFinal);

    /**
     * Asked before a queued load runs; false drops the load.
     */
    boolean isNeeded(Object key);
}
