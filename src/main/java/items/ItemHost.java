package items;

import java.util.Collection;

/**
 * A screen that runs the file operations its confirm dialogs ask for. The names are the grids'
 * own: showDeleteDialog removes the geo positions of the objects (RemovePositionConfirmationDialog)
 * and showAddToCollectionDialog deletes them (DeleteObjectsConfirmationDialog).
 */
public interface ItemHost {
    void showDeleteDialog(Collection objects);

    void showAddToCollectionDialog(Collection objects);
}
