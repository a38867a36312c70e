package app.dialogs;

import android.content.Intent;

/**
 * Receives the folder-picker intent of a copy (the grids start it for a result and open the copy
 * dialog); IntentHandler2.launchMoveTargetPicker takes the one of a move.
 */
public interface IntentHandler {
    void launchCopyTargetPicker(Intent intent);
}
