/*
 * Runnable that carries a context and an IOException, both fixed at construction, and passes them
 * to TimeZoneFormat.showError when run.
 */
package app.ui;

import android.content.Context;

import java.io.IOException;

public final class ErrorNotifier implements Runnable {
    public final IOException exception;
    public final Context context;

    public ErrorNotifier(Context context, IOException exception) {
        this.context = context;
        this.exception = exception;
    }

    @Override
    public final void run() {
        TimeZoneFormat.showError(context, exception);
    }
}
