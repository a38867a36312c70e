/*
 * Mutable holder pairing an item with its path and MIME type; its fields are package-visible and
 * not final.
 */
package app.database;

import cluster.ClusterItem;

public class ObjectSpec {
    ClusterItem item;
    String path;
    String mimeType;

    public ObjectSpec(ClusterItem item, String path, String mimeType) {
        this.item=item;
        this.path=path;
        this.mimeType=mimeType;
    }
}
