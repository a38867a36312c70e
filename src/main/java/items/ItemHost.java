package items;

import java.util.Collection;

/**
 * A screen that runs the file operations its confirm dialogs ask for: showRemoveGeoPositionsDialog
 * removes the geo positions of the objects (RemovePositionConfirmationDialog) and
 * showDeleteDialog deletes them (DeleteObjectsConfirmationDialog).
 */
public interface ItemHost {
    void showRemoveGeoPositionsDialog(Collection objects);

    void showDeleteDialog(Collection objects);
}
