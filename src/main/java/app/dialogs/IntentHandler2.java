package app.dialogs;

import android.content.Intent;

/**
 * Single-method callback that receives an Intent through handleIntent.
 */
public interface IntentHandler2 {
    public void handleIntent(Intent intent);
}
