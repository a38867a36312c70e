/*
 * Wraps a KML export callback and its exception so that KmlExportCallback.showError runs for them
 * on whichever thread executes this Runnable.
 */
package eu.brisario.photomap;

public final class KmlExportCallbackErrorTask implements Runnable {
    public final KmlExportCallback callback;
    public final Exception exception;

    public KmlExportCallbackErrorTask(final KmlExportCallback callback, final Exception exception) {
        super();
        this.callback = callback;
        this.exception = exception;
    }
    
    @Override
    public final void run() {
        KmlExportCallback.showError(this.callback, this.exception);
    }
}
