package app.dialogs;

import android.app.Activity;

/**
 * Shows the "scanning" toast when posted through runOnUiThread.
 */
public final class ScanningToastRunnable implements Runnable {
    public final Activity activity;

    public ScanningToastRunnable(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        OneDriveClickListener.showScanning(activity);
    }
}
