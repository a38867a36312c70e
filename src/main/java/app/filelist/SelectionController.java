package app.filelist;

import java.util.Collection;

import n1.d_2;

/**
 * Selection state over d_2 items. getSelectedItems returns an untyped Collection.
 */
public interface SelectionController {

    public int getSelectedCount();

    public boolean isSelected(d_2 clusterItem);

    public void clearSelection();

    public boolean select(d_2 clusterItem);

    public boolean deselect(d_2 clusterItem);

    public void selectAll();

    public Collection getSelectedItems();

}
