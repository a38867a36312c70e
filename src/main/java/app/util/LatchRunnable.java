package app.util;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable that hands its list and latch to SmbUris.initClientAsync when run, so that call can be
 * passed to a thread or executor; both fields are fixed at construction.
 */
public final class LatchRunnable implements Runnable {
	public final List items;
	public final CountDownLatch latch;
	public LatchRunnable(List items,CountDownLatch latch) {
		super();
		this.items=items;
		this.latch=latch;
	}

	@Override
	public final void run() {
		SmbUris.initClientAsync(items,latch);
	}
}
