/*
 * Defers a GPX export error report: run() hands the stored context and exception to
 * GpxExportThread.showExportError.
 */
package app.dranovio.settings;

import android.content.Context;

public final class GpxExportErrorTask implements Runnable {
    public final Context context;
    public final Exception exception;

    public GpxExportErrorTask(final Context context, final Exception theE) {
        this.context = context;
        exception = theE;
    }

    @Override
    public void run() {
        GpxExportThread.showExportError(context, exception);
    }
}
