package app.dialogs;

import android.content.Intent;

/**
 * Receives an Intent passed on by another component.
 */
public interface IntentCallback {
    /**
     * Handle an intent.
     * @param data The intent
     */
    void handleIntent(Intent data);
}
