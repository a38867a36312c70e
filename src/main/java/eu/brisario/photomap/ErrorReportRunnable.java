/*
 * Holds an exception and its MainActivity.Errors owner so that run() hands both to
 * MainActivity.Errors.reportError on whatever thread runs it.
 */
package eu.brisario.photomap;

public final class ErrorReportRunnable implements Runnable {
    public final MainActivity.Errors owner;
    public final Exception exception;

    public ErrorReportRunnable(MainActivity.Errors errors, Exception exception) {
        this.owner = errors;
        this.exception = exception;
    }

    @Override
    public final void run() {
        MainActivity.Errors.reportError(this.owner, this.exception);
    }
}
