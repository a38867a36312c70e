package app.dialogs;

/**
 * Runnable that hands the captured listener and error to DiaryExportThread.reportExportError when run.
 */
public final class ErrorReportRunnable implements Runnable {

    // Fields
    public final DiaryExportThread listener;
    public final Exception error;

    // Constructor
    public ErrorReportRunnable(DiaryExportThread listener, Exception error) {
        this.listener = listener;
        this.error = error;
    }

    // Method
    @Override
    public final void run() {
        DiaryExportThread.reportExportError(listener, error);
    }
}
