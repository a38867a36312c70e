/*
 * Collects the rows found by DocumentUriFile.queryChildren and turns each document id into a URI
 * under a fixed root on a pooled worker thread, so URI building overlaps with reading the cursor.
 * The producer calls enqueue for each row and then calls getResults. The first enqueue starts the
 * worker, and getResults posts an end marker and blocks until the worker has drained the queue.
 * The results list is filled only by the worker and is returned only after the latch opens.
 */
package app.storage;

import android.net.Uri;

import app.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Encodes document IDs into document URIs on a different thread.

public class UriEncoder implements Runnable {

    private static final ThreadPoolExecutor EXECUTOR =
            (ThreadPoolExecutor) Executors.newCachedThreadPool(
                    new NamedThreadFactory("EncodeUris"));
    /**
     * Sentinel compared by identity; it carries no row data.
     */
    private static final EncodeRequest END_MARKER = new EncodeRequest(null, null, 0L, null);
    private final List results = new ArrayList();
    private final Uri rootUri;
    private final BlockingDeque queue = new LinkedBlockingDeque();
    private final CountDownLatch doneLatch = new CountDownLatch(1);
    /**
     * Read and set only in enqueue and getResults, which the producer calls.
     */
    private boolean started = false;

    UriEncoder(Uri uri) {
        rootUri = uri;
    }

    /**
     * Queues one row. On the first call only, it hands this encoder to the pool so that its run
     * loop starts consuming.
     */
    void enqueue(String documentId, String mimeType, long lastModified, String fileName) {
        queue.add(new EncodeRequest(documentId, mimeType, lastModified, fileName));
        if (!started) {
            EXECUTOR.execute(this);
            started = true;
        }
    }

    /**
     * If no row was ever queued, no worker exists and the empty list returns at once; otherwise
     * this blocks until the worker reaches the end marker. An interrupt ends the wait early, keeps
     * the interrupt flag set, and returns the list as it stands.
     */
    public List getResults() {
        if (!started)
            return results;
        queue.add(END_MARKER);
        try {
            doneLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return results;
    }

    @Override
    public void run() {
        while (true) {
            EncodeRequest req;
            try {
                // Polls with a one-second timeout and keeps waiting when it gets null; only the
                // end marker or an interrupt stops the loop.
                req = (EncodeRequest) queue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (req == null)
                continue;
            if (req == END_MARKER)
                break;

            // Each id is percent-encoded as one segment appended to the root, so an id containing
            // / stays a single segment with %2F.
            Uri uri = rootUri.buildUpon().appendEncodedPath(
                    PercentEncoder.encode(req.documentId)).build();
            results.add(new FileInfo(uri, req.displayName, req.lastModified, req.mimeType));
        }
        // Opens the latch after either exit, so getResults is released even when the worker is
        // interrupted.
        doneLatch.countDown();
    }

    private static class EncodeRequest {
        final String documentId, mimeType, displayName;
        final long lastModified;

        EncodeRequest(String documentId, String mimeType, long lastModified, String displayName) {
            this.documentId = documentId;
            this.mimeType = mimeType;
            this.lastModified = lastModified;
            this.displayName = displayName;
        }
    }
}
