/*
 * Wraps a GPX export callback and its exception so that GpxExportCallback.showError runs for them
 * on whichever thread executes this Runnable.
 */
package eu.brisario.photomap;

public final class GpxExportCallbackErrorTask implements Runnable {
    public final GpxExportCallback callback;
    public final Exception exception;

    public GpxExportCallbackErrorTask(final GpxExportCallback callback, final Exception exception) {
        super();
        this.callback = callback;
        this.exception = exception;
    }
    
    @Override
    public final void run() {
        GpxExportCallback.showError(this.callback, this.exception);
    }
}
