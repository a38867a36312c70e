package stays;

/**
 * Runnable that calls StayAddressLoader.runPending on the given loader when run.
 */
public final class StayLoadTask implements Runnable {

	public final StayAddressLoader loader;

	public StayLoadTask(StayAddressLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		StayAddressLoader.runPending(this.loader);
	}

}
