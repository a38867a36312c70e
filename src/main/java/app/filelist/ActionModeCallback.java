/*
 * Contract for an Android action mode: handles menu clicks and teardown, and exposes its ListItem.
 */
package app.filelist;

import android.view.ActionMode;
import android.view.MenuItem;

import items.ListItem;

public interface ActionModeCallback {

    public void onDestroyActionMode(ActionMode mode);

    public ListItem getItem();

    public boolean onActionItemClicked(ActionMode mode, MenuItem item);

}
