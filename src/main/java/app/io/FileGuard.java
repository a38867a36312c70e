package app.io;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read and write locks per file name: many readers or one writer. Each release must come from
 * the thread that acquired.
 */
public class FileGuard {

    private final ConcurrentMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();

    private ReentrantReadWriteLock lockFor(final String name) {
        return locks.computeIfAbsent(name, key -> new ReentrantReadWriteLock());
    }

    public void acquireRead(final String name) throws InterruptedException {
        lockFor(name).readLock().lockInterruptibly();
    }

    public void releaseRead(final String name) {
        lockFor(name).readLock().unlock();
    }

    public void acquireWrite(final String name) throws InterruptedException {
        lockFor(name).writeLock().lockInterruptibly();
    }

    /**
     * Takes the write lock only if no one holds the name; false otherwise.
     */
    public boolean tryAcquireWrite(final String name) {
        return lockFor(name).writeLock().tryLock();
    }

    public void releaseWrite(final String name) {
        lockFor(name).writeLock().unlock();
    }
}
