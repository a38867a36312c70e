/*
 * Wraps a RecordStore so that running this Runnable calls RecordStore.loadDistances on it.
 */
package app.clock;

public final class CallbackRunnable implements Runnable {
    public final RecordStore target;

    public CallbackRunnable(RecordStore target) {
        this.target = target;
    }

    @Override
    public final void run() {
        RecordStore.loadDistances(this.target);
    }
}
