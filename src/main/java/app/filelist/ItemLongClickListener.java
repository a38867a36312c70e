/*
 * Callback for a long-pressed row that returns whether the press was consumed.
 */
package app.filelist;

import android.view.View;

import cluster.ClusterItem;

public interface ItemLongClickListener {
    boolean onItemLongClick(View view, SelectionController selectionController, ClusterItem entry);
}
