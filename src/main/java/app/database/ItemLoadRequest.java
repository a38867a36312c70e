/*
 * Job for a preview worker: the item, its stored path (null asks the worker to build the preview
 * from the item alone) and its callback.
 */
package app.database;

import cluster.ClusterItem;

import loading.LoadCallback;

class ItemLoadRequest {
    final ClusterItem item;
    final String path;
    final LoadCallback callback;

    ItemLoadRequest(ClusterItem item, String path, LoadCallback callback) {
        this.item=item;
        this.path=path;
        this.callback=callback;
    }
}
