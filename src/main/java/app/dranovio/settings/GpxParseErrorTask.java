/*
 * Defers a GPX parse error report: run() hands the stored context and exception to
 * GpxImportThread.showParseError.
 */
package app.dranovio.settings;

import android.content.Context;

public final class GpxParseErrorTask implements Runnable {
    public final Context context;
    public final Exception exception;

    public GpxParseErrorTask(final Context context, final Exception theE) {
        this.context = context;
        exception = theE;
    }

    @Override
    public void run() {
        GpxImportThread.showParseError(context, exception);
    }
}
