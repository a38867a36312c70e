/*
 * Defers a KML open error report: run() hands the stored context and exception to
 * KmlImportThread.showOpenError.
 */
package app.dranovio.settings;

import android.content.Context;

public final class KmlOpenErrorTask implements Runnable {
    public final Context context;
    public final Exception exception;

    public KmlOpenErrorTask(final Context context, final Exception theE) {
        this.context = context;
        exception = theE;
    }

    @Override
    public void run() {
        KmlImportThread.showOpenError(context, exception);
    }
}
