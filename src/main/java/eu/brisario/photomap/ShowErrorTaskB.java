package eu.brisario.photomap;

/**
 * Carries a callback and exception so showError runs on whichever thread executes this.
 */
public final class ShowErrorTaskB implements Runnable {
    public final PhotoMapActivity.KmlExportCallback callback;
    public final Exception exception;

    public ShowErrorTaskB(final PhotoMapActivity.KmlExportCallback callback, final Exception exception) {
        super();
        this.callback = callback;
        this.exception = exception;
    }
    
    @Override
    public final void run() {
        PhotoMapActivity.KmlExportCallback.showError(this.callback, this.exception);
    }
}
