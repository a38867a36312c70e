/*
 * Captures a MainActivity$Deferred owner and a path so that run() later passes both, unchanged, to
 * MainActivity$Deferred.openPath.
 */
package eu.brisario.photomap;

public final class DeferredRunnable implements Runnable {
    public final MainActivity$Deferred owner;
    public final String path;

    public DeferredRunnable(MainActivity$Deferred deferred, String path) {
        this.owner = deferred;
        this.path = path;
    }

    @Override
    public final void run() {
        MainActivity$Deferred.openPath(this.owner, this.path);
    }
}
