/*
 * Wraps the arguments of one scan task so it can run as a Runnable, for example on a thread or
 * executor. run() passes all seven fields unchanged to MediaScanner.runScanTask, including the
 * CountDownLatch, which that method receives for coordinating with whoever waits on the tasks.
 */
package app.scan;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class ScanRunnable implements Runnable {

    public final MediaScanner scanner;
    public final ScanResult reporter;
    public final String rootPath;
    public final Set excludes;
    public final ScanListener results;
    public final FolderIndex options;
    public final CountDownLatch latch;

    public ScanRunnable(MediaScanner scanner, ScanResult reporter, String rootPath, Set excludes, ScanListener results, FolderIndex options, CountDownLatch latch) {
        this.scanner = scanner;
        this.reporter = reporter;
        this.rootPath = rootPath;
        this.excludes = excludes;
        this.results = results;
        this.options = options;
        this.latch = latch;
    }

    @Override
    public final void run() {
        // Every field is passed exactly as given to the constructor; no work happens here.
        MediaScanner.runScanTask(scanner, reporter, rootPath, excludes, results, options, latch);
    }

}
