/*
 * Drives the multi-select action mode for media items. The constructor toggles the tapped item in
 * the shared selection and updates its check mark. Menu actions turn the selection into picker
 * intents, confirmation dialogs, a share chooser, viewer launches or name dialogs, and any item
 * not handled here is passed to the delegate. Ending the mode lets the delegate clean up first and
 * then clears the selection.
 */
package eu.brisario.photomap;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.dialogs.IntentHandler;
import app.dialogs.IntentHandler2;
import app.filelist.ActionModeCallback;
import app.filelist.PhotoFolder;
import app.filelist.SelectionController;
import app.ui.NameDialogs;
import confirm.DeleteObjectsConfirmationDialog;
import confirm.RemovePositionConfirmationDialog;
import cluster.ClusterItem;

class SelectionActionModeCallback implements ActionMode.Callback {
    private final ActionModeCallback delegate;
    private final AppCompatActivity activity;
    private final Class viewerClass;
    private final SelectionController selection;
    /**
     * When this is null, the copy and move menu items are hidden.
     */
    private final Class pickerClass;

    public SelectionActionModeCallback(final AppCompatActivity activity, ActionModeCallback delegate, Class viewerClass, Class pickerClass, View view, SelectionController selection, ClusterItem clusterItem) {
        this.activity = activity;
        this.delegate = delegate;
        this.viewerClass = viewerClass;
        this.pickerClass = pickerClass;
        this.selection = selection;
        // The tap toggles membership: a selected item is removed and its check mark hidden;
        // otherwise the item is added and the mark shown.
        if (selection.isSelected(clusterItem)) {
            selection.deselect(clusterItem);
            view.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
        } else {
            selection.select(clusterItem);
            view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
        }

    }

    private ArrayList collectUris() {
        final ArrayList<Uri> cuo = new ArrayList<>();
        // An empty selection returns an empty list without querying the database.
        if (selection.getSelectedItems().isEmpty()) {
            return cuo;
        }
        MediaCursor cursor = ObjectDatabase.getInstance(activity).queryByKeysDetailed(selection.getSelectedItems());
        while (cursor.moveToNext()) {
            // Each row's data bytes are decoded with the platform default charset and parsed as a
            // content URI.
            Uri uri = Uri.parse(new String(cursor.getData()));
            cuo.add(uri);
        }
        cursor.close();
        // The cursor is closed before the database is released.
        ObjectDatabase.release();
        return cuo;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_copy) {
            final Intent intent = new Intent(activity, this.pickerClass);
            intent.putExtra("action", "copy");
            Collection<ClusterItem> objects = selection.getSelectedItems();
            // An existing HashSet is passed as is; any other collection is copied into one so the
            // extra is serializable.
            if (objects instanceof HashSet) {
                intent.putExtra("objects", (HashSet) objects);
            } else {
                intent.putExtra("objects", new HashSet<>(objects));
            }
            ((IntentHandler) activity).launchCopyTargetPicker(intent);
            actionMode.finish();
            return true;
        } else if (itemId == R.id.menu_move) {
            final Intent intent = new Intent(activity, this.pickerClass);
            intent.putExtra("action", "move");
            Collection<ClusterItem> objects = selection.getSelectedItems();
            if (objects instanceof HashSet) {
                intent.putExtra("objects", (HashSet) objects);
            } else {
                intent.putExtra("objects", new HashSet<>(objects));
            }
            ((IntentHandler2) activity).launchMoveTargetPicker(intent);
            actionMode.finish();
            return true;
        } else if (itemId == R.id.menu_delete) {
            // A copy is handed to the dialog because actionMode.finish() runs onDestroyActionMode,
            // which clears the selection.
            DeleteObjectsConfirmationDialog.newInstance(new ArrayList<ClusterItem>(selection.getSelectedItems())).show(activity.getSupportFragmentManager(), "Delete Objects Confirmation Dialog");
            actionMode.finish();
            return true;
        } else if (itemId == R.id.menu_remove_position) {
            RemovePositionConfirmationDialog.newInstance(new ArrayList<ClusterItem>(selection.getSelectedItems())).show(activity.getSupportFragmentManager(), "Remove Position Confirmation Dialog");
            actionMode.finish();
            return true;
        } else if (itemId == R.id.menu_share) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            // The share list is built before finish() clears the selection.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, collectUris());
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.title_share)));
            actionMode.finish();
            return true;
        } else if (itemId == R.id.menu_select_all) {
            // Select-all keeps the mode open and always uses the plural label.
            selection.selectAll();
            actionMode.setSubtitle(selection.getSelectedItems().size() + " " + activity.getResources().getString(R.string.part_objects));
            return true;
        } else if (itemId == R.id.menu_slideshow) {
            final Intent intent = new Intent(activity, this.viewerClass);
            // Slideshow and gallery keep the mode open. The folder takes its title from the
            // delegate's item, and the selected items start at index 0.
            intent.putExtra("objectFolder", (Parcelable) new PhotoFolder(delegate.getItem().getTitle(), selection.getSelectedItems(), 0));
            intent.putExtra("slideshow", true);
            intent.putExtra("sortMode", selection.getSortMode());
            activity.startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_gallery) {
            final Intent intent = new Intent(activity, this.viewerClass);
            intent.putExtra("objectFolder", (Parcelable) new PhotoFolder(delegate.getItem().getTitle(), selection.getSelectedItems(), 0));
            intent.putExtra("sortMode", selection.getSortMode());
            activity.startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_set_place_name) {
            NameDialogs.showSetPlaceNameDialog(this.activity, this.activity.getSupportFragmentManager(), selection.getSelectedItems());
            return true;
        } else if (itemId == R.id.menu_set_country_name) {
            NameDialogs.showSetCountryNameDialog(this.activity, this.activity.getSupportFragmentManager(), selection.getSelectedItems());
            return true;
        }
        // Anything not handled above is passed to the wrapped callback.
        return this.delegate.onActionItemClicked(actionMode, menuItem);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.setTitle(activity.getResources().getString(R.string.title_select_objects));
        actionMode.getMenuInflater().inflate(R.menu.action_mode_media, menu);
        actionMode.getMenu().findItem(R.id.menu_copy).setVisible(pickerClass != null);
        actionMode.getMenu().findItem(R.id.menu_move).setVisible(pickerClass != null);
        final int selectedObjects = selection.getSelectedItems().size();
        // Only exactly 1 uses the singular label; 0 and every larger count use the plural.
        switch (selectedObjects) {
            case 0:
                actionMode.setSubtitle("0 " + activity.getResources().getString(R.string.part_objects));
                break;
            case 1:
                actionMode.setSubtitle("1 " + activity.getResources().getString(R.string.part_object));
                break;
            default:
                actionMode.setSubtitle(selectedObjects + " " + activity.getResources().getString(R.string.part_objects));
                break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The delegate is told first, and the shared selection is cleared afterwards.
        delegate.onDestroyActionMode(actionMode);
        selection.clearSelection();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false means the menu is not changed when the mode is prepared again.
        return false;
    }
}
