/*
 * Defers a GPX open error report: run() hands the stored context and exception to
 * GpxImportThread.showOpenError.
 */
package app.dranovio.settings;

import android.content.Context;

public final class GpxOpenErrorTask implements Runnable {
    public final Context context;
    public final Exception exception;

    public GpxOpenErrorTask(final Context context, final Exception theE) {
        this.context = context;
        exception = theE;
    }

    @Override
    public void run() {
        GpxImportThread.showOpenError(context, exception);
    }
}
