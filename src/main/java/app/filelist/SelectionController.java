/*
 * Lets a list UI select or deselect single items, select all or clear, count and fetch the
 * selection, and read the active sort mode as an int.
 */
package app.filelist;

import java.util.Collection;

import cluster.ClusterItem;

/**
 * Selection state over ClusterItem items. getSelectedItems returns an untyped Collection.
 */
public interface SelectionController {

    public int getSelectedCount();

    public boolean isSelected(ClusterItem clusterItem);

    public void clearSelection();

    public boolean select(ClusterItem clusterItem);

    public boolean deselect(ClusterItem clusterItem);

    public void selectAll();

    public Collection getSelectedItems();

    public int getSortMode();

}
