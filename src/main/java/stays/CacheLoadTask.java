/*
 * Runnable for the cache's loader thread; running it performs the file load through runLoad.
 */
package stays;

public final class CacheLoadTask implements Runnable {

	public final AddressCache cache;

	public CacheLoadTask(AddressCache cache) {
		this.cache = cache;
	}

	@Override
	public final void run() {
		AddressCache.runLoad(this.cache);
	}
}
