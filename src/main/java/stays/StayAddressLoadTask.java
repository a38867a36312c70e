package stays;

/**
 * Runnable that calls StayAddressLoader.runPending on the given loader when run.
 */
public final class StayAddressLoadTask implements Runnable {

	public final StayAddressLoader loader;

	public StayAddressLoadTask(StayAddressLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		StayAddressLoader.runPending(this.loader);
	}

}
