/*
 * Defers a KML export error report: run() hands the stored context and FileNotFoundException to
 * KmlExportThread.showExportError, the only exception type it carries.
 */
package app.dranovio.settings;

import android.content.Context;

import java.io.FileNotFoundException;

public final class KmlExportErrorTask implements Runnable {
    public final Context context;
    public final FileNotFoundException exception;

    public KmlExportErrorTask(final Context context, final FileNotFoundException theE) {
        this.context = context;
        exception = theE;
    }

    @Override
    public void run() {
        KmlExportThread.showExportError(context, exception);
    }
}
