package app.scan;

/**
 * A screen listing the scan and ignore paths, told by PathEditDialog after it saved a path.
 */
public interface PathChangeListener {
    void onPathsChanged();
}
