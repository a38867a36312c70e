package stays;

/**
 * Runnable that calls ClientInitTask.runPending on the given loader when run.
 */
public final class StayLoadTask implements Runnable {

	public final ClientInitTask loader;

	public StayLoadTask(ClientInitTask loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		ClientInitTask.runPending(this.loader);
	}

}
