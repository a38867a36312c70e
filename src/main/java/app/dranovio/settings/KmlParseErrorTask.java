/*
 * Defers a KML parse error report: run() hands the stored context and exception to
 * KmlImportThread.showParseError.
 */
package app.dranovio.settings;

import android.content.Context;

public final class KmlParseErrorTask implements Runnable {
    public final Context context;
    public final Exception exception;

    public KmlParseErrorTask(final Context context, final Exception theE) {
        this.context = context;
        exception = theE;
    }

    @Override
    public void run() {
        KmlImportThread.showParseError(context, exception);
    }
}
