package app.dialogs;

import android.content.Intent;

/**
 * Receives the folder-picker intent of a move (the grids start it for a result and open the move
 * dialog); IntentHandler.launchCopyTargetPicker takes the one of a copy.
 */
public interface IntentHandler2 {
    public void launchMoveTargetPicker(Intent intent);
}
