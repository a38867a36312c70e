/*
 * Callback for a tapped row, receiving its selection controller, entry and state.
 */
package app.filelist;

import android.view.View;

import cluster.ClusterItem;

public interface ItemClickListener {
    void onItemClick(View view, SelectionController selectionController, ClusterItem entry, Short state);
}
