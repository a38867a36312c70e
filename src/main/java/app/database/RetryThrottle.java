package app.database;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rate-limits retry attempts per key.
 * Stores {@link System#nanoTime()} timestamps of the last recorded attempt.
 * Once a retry has been granted, further retries for that key are refused
 * until the next attempt is recorded.
 */
class RetryThrottle {
    /**
     * Maps each key to the System.nanoTime() of its last recordAttempt().
     */
    private final Map lastAttemptNanos=new HashMap();
    /**
     * Holds the keys that were granted a retry since their last recordAttempt().
     */
    private final Set blocked=new HashSet();
    private final long retryIntervalNanos;

    /**
     * @param retryIntervalNanos minimum nanoseconds between retries
     *                           for the same key
     */
    RetryThrottle(long retryIntervalNanos) {
        this.retryIntervalNanos=retryIntervalNanos;
    }

    /**
     * Checks whether a retry is allowed.
     * Refuses repeats within the interval and after a granted retry.
     *
     * @param key retry key
     * @return true if retry is allowed
     */
    synchronized boolean canRetry(String key) {
        // Example with a 5 s interval and an attempt recorded at t=0: a check at 3 s gives false,
        // at 6 s true, and at 7 s false again until the next recordAttempt().
        if(blocked.contains(key)) return false;
        Long previous=(Long)lastAttemptNanos.get(key);
        // A key that was never recorded is always allowed and never blocked.
        if(previous==null) return true;
        // nanoTime values are only compared as a difference, never as absolute values.
        long delta=System.nanoTime()-previous;
        if(delta>retryIntervalNanos) {
            blocked.add(key);
            return true;
        }
        return false;
    }

    /**
     * Records the current time as the latest attempt for the given key.
     */
    synchronized void recordAttempt(String key) {
        lastAttemptNanos.put(key, System.nanoTime());
        // Recording a new attempt lifts the block that the last granted retry set.
        blocked.remove(key);
    }

    /**
     * Clears the recorded attempt for the given key.
     */
    synchronized void clearAttempt(String key) {
        lastAttemptNanos.remove(key);
        blocked.remove(key);
    }
}
