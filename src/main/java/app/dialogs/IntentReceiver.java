/*
 * Single-method callback through which an implementer is handed an Intent.
 */
package app.dialogs;

import android.content.Intent;

public interface IntentReceiver {

    void receiveIntent(Intent intent);
}
