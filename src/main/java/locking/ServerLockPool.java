package locking;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

/**
 * One lock per server key (a URI authority). The locks are not reentrant, and any thread may
 * release a lock another thread acquired, as a stream closed elsewhere does.
 */
public class ServerLockPool {

	private final ConcurrentMap<String, Semaphore> locks = new ConcurrentHashMap<>();

	private Semaphore lockFor(final String key) {
		return locks.computeIfAbsent(key, k -> new Semaphore(1));
	}

	/**
	 * Waits until the key's lock is free and takes it.
	 */
	public void acquire(final String key) throws InterruptedException {
		lockFor(key).acquire();
	}

	/**
	 * Frees the key's lock. Releasing a free lock does nothing, so a stream closed twice cannot
	 * let two users in.
	 */
	public void release(final String key) {
		final Semaphore lock = lockFor(key);
		synchronized (lock) {
			if (lock.availablePermits() == 0) {
				lock.release();
			}
		}
	}
}
