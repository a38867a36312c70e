package app.dialogs;

/**
 * Runnable that hands the captured listener and error to ErrorNotifier.reportExportError when run.
 */
public final class ErrorReportRunnable implements Runnable {

    // Fields
    public final ErrorNotifier listener;
    public final Exception error;

    // Constructor
    public ErrorReportRunnable(ErrorNotifier listener, Exception error) {
        this.listener = listener;
        this.error = error;
    }

    // Method
    @Override
    public final void run() {
        ErrorNotifier.reportExportError(listener, error);
    }
}
