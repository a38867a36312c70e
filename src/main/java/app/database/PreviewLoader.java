/*
 * Loads preview bitmaps on background threads. A dispatcher thread started by startLoader() takes
 * LoadRequests newest first. For a ClusterItem it delivers a cached bitmap at once and queues a
 * delayed low-priority rebuild; otherwise it reads the item's stored path and routes the job to a
 * worker queue for that path's scheme, creating the queue and its thread on first use. For a
 * ListItem it delivers the stored cover bitmap or re-enqueues the cover item. Workers build the
 * preview through ObjectDatabase and report it to the callback. cancel() sets a flag every thread
 * checks at least once a second.
 */
package app.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.database.cursor.MediaCursor;

import cluster.ClusterItem;

import items.ListItem;

import loading.LoadCallback;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

class PreviewLoader {
    private final Context context;
    /**
     * Bounded at 160; when full, enqueue() drops the oldest request, so the newest ones survive.
     */
    private final BlockingDeque queue=new LinkedBlockingDeque(160);
    /**
     * Volatile so the double-checked creation in enqueueLowPriority() publishes the fully built
     * queue to other threads.
     */
    private volatile BlockingDeque lowPriorityQueue=null;
    /**
     * Volatile so cancel() on one thread is seen by the dispatcher and every worker.
     */
    private volatile boolean stopped=false;

    PreviewLoader(Context context) {
        this.context=context;
    }

    /**
     * Runs one worker thread over q. delayMs is zero for scheme workers and 100 for the
     * low-priority worker; the pause gives newer requests a chance to make the job unneeded before
     * work starts.
     */
    private void startWorker(String threadName, final BlockingDeque q, final long delayMs) {
        new Thread(threadName) {
            @Override
            public void run() {
                // Each worker holds its own database instance and releases it after the loop ends.
                ObjectDatabase database=ObjectDatabase.getInstance(context);
                while(!stopped) {
                    ItemLoadRequest job;
                    try {
                        // Takes the newest job first; the one-second timeout lets the loop notice
                        // stopped even when the queue stays empty.
                        job=(ItemLoadRequest)q.pollLast(1L, TimeUnit.SECONDS);
                        if(job==null) continue;
                    }
                    catch(InterruptedException e) {
                        Log.d("PreviewLoader", "Loader shuts down due to interrupt.", e);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    catch(OutOfMemoryError error) {
                        // Drop the queued jobs to relieve memory pressure.
                        q.clear();
                        continue;
                    }

                    // before the sleep
                    if(job.callback!=null&&!job.callback.isNeeded(job.item))
                        continue;

                    if(delayMs>0L) {
                        try {
                            Thread.sleep(delayMs);
                        }
                        catch(InterruptedException e) {
                            Log.d("PreviewLoader", "Loader shuts down due to interrupt.", e);
                            Thread.currentThread().interrupt();
                            break;
                        }

                        // check the callback the second time
                        if(job.callback!=null&&!job.callback.isNeeded(job.item))
                            continue;
                    }

                    Bitmap preview;
                    // A null path comes from enqueueLowPriority() and rebuilds the preview from
                    // the item; a stored path is rendered from that source.
                    if(job.path==null)
                        preview=database.createPreview(job.item);
                    else
                        preview=database.renderPreview(job.item, job.path);
                    // A null preview is dropped silently; a loaded one is reported with idle true.
                    if(preview!=null&&job.callback!=null)
                        job.callback.onLoaded(job.item, preview, true);
                }
                // Jobs still queued when the loader stops are discarded.
                q.clear();
                ObjectDatabase.release();
            }
        }
                .start();
    }

    /**
     * Bounded by the queue: if 160 requests wait, offer fails, pollFirst removes the oldest, and
     * the retry succeeds, so callers never block.
     */
    void enqueue(Object item, LoadCallback callback) {
        LoadRequest request=new LoadRequest(item, callback);
        while(!queue.offer(request))
            queue.pollFirst();
    }

    void cancel() {
        // Threads finish the job in hand, then exit on their next loop check, at the latest after
        // their one-second poll times out.
        stopped=true;
    }

    /**
     * Each call starts another dispatcher thread reading the same queue.
     */
    void startLoader() {
        new Thread("PreviewLoader") {
            @Override
            public void run() {
                ObjectDatabase database=ObjectDatabase.getInstance(context);
                // These queues are only touched by this dispatcher thread, so lazy creation here
                // needs no locking; a worker starts the first time its scheme appears.
                BlockingDeque fileQueue=null;
                BlockingDeque contentQueue=null;
                BlockingDeque ftpQueue=null;
                BlockingDeque driveQueue=null;
                BlockingDeque smbQueue=null;
                BlockingDeque dbxQueue=null;
                BlockingDeque onedrvQueue=null;
                while(!stopped) {
                    LoadRequest request;
                    try {
                        request=(LoadRequest)queue.pollLast(1L, TimeUnit.SECONDS);
                        if(request==null) continue;
                        // Requests whose target is no longer needed are skipped before any
                        // database work.
                        if(request.callback!=null&&!request.callback.isNeeded(request.target))
                            continue;
                    }
                    catch(InterruptedException e) {
                        Log.d("PreviewLoader", "Loader shuts down due to interrupt.", e);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    catch(OutOfMemoryError error) {
                        // Drop the queued requests to relieve memory pressure.
                        queue.clear();
                        continue;
                    }
                    if(request.target instanceof ClusterItem) {
                        ClusterItem file=(ClusterItem)request.target;

                        // Show the cached bitmap at once, otherwise hand the item to a worker
                        // chosen by the scheme of its stored path.
                        Bitmap immediate=database.loadCachedBitmap(file);
                        // The cached bitmap is reported with idle false, then a delayed
                        // low-priority job rebuilds the preview and reports it again with idle
                        // true.
                        if(immediate!=null) {
                            if(request.callback!=null)
                                request.callback.onLoaded(request.target, immediate, false);
                            enqueueLowPriority((ClusterItem)request.target, request.callback);
                        }
                        else {
                            MediaCursor cursor=database.queryData(file);
                            byte[] data;
                            if(cursor.moveToFirst())
                                data=cursor.getData();
                            else
                                data=null;
                            cursor.close();
                            // No row or no stored data drops the request without a callback.
                            if(data==null) continue;

                            // The stored bytes are decoded with the platform default charset.
                            String path=new String(data);
                            ItemLoadRequest job=new ItemLoadRequest((ClusterItem)request.target,
                                    path, request.callback);
                            // Routing is by prefix of the stored path; separate queues keep jobs
                            // of one scheme from waiting behind another's. A path matching none of
                            // the seven prefixes is dropped without a callback.
                            if(path.startsWith("file")) {
                                if(fileQueue==null) {
                                    fileQueue=new LinkedBlockingDeque(160);
                                    startWorker("PreviewLoader file", fileQueue, 0L);
                                }
                                while(!fileQueue.offer(job))
                                    fileQueue.pollFirst();
                            }
                            else if(path.startsWith("content")) {
                                if(contentQueue==null) {
                                    contentQueue=new LinkedBlockingDeque(160);
                                    startWorker("PreviewLoader content", contentQueue, 0L);
                                }
                                while(!contentQueue.offer(job))
                                    contentQueue.pollFirst();
                            }
                            else if(path.startsWith("ftp")) {
                                if(ftpQueue==null) {
                                    ftpQueue=new LinkedBlockingDeque(160);
                                    startWorker("PreviewLoader ftp", ftpQueue, 0L);
                                }
                                while(!ftpQueue.offer(job))
                                    ftpQueue.pollFirst();
                            }
                            else if(path.startsWith("gdrive")) {
                                if(driveQueue==null) {
                                    driveQueue=new LinkedBlockingDeque(160);
                                    startWorker("PreviewLoader gdrive", driveQueue, 0L);
                                }
                                while(!driveQueue.offer(job))
                                    driveQueue.pollFirst();
                            }
                            else if(path.startsWith("smb")) {
                                if(smbQueue==null) {
                                    smbQueue=new LinkedBlockingDeque(160);
                                    startWorker("PreviewLoader smb", smbQueue, 0L);
                                }
                                while(!smbQueue.offer(job))
                                    smbQueue.pollFirst();
                            }
                            else if(path.startsWith("dbx")) {
                                if(dbxQueue==null) {
                                    dbxQueue=new LinkedBlockingDeque(160);
                                    startWorker("PreviewLoader dbx", dbxQueue, 0L);
                                }
                                while(!dbxQueue.offer(job))
                                    dbxQueue.pollFirst();
                            }
                            else if(path.startsWith("onedrv")) {
                                if(onedrvQueue==null) {
                                    onedrvQueue=new LinkedBlockingDeque(160);
                                    startWorker("PreviewLoader onedrv", onedrvQueue, 0L);
                                }
                                while(!onedrvQueue.offer(job))
                                    onedrvQueue.pollFirst();
                            }
                        }
                    }
                    else if(request.target instanceof ListItem) {
                        // Show the stored bitmap if there is one, otherwise load the list item's file.
                        Bitmap immediate=database.loadCoverBitmap((ListItem)request.target);
                        // A stored cover is reported with idle true and needs no further loading.
                        if(immediate!=null) {
                            if(request.callback!=null)
                                request.callback.onLoaded(request.target, immediate, true);
                            continue;
                        }
                        ClusterItem file=((ListItem)request.target).getCover();
                        if(file==null) continue;
                        // The cover item goes back through the main queue; the wrapper reports its
                        // bitmaps for the list item, and its isNeeded always returns true so the
                        // staleness checks never skip it.
                        enqueue(file, new LoadCallback() {
                            @Override
                            public void onLoaded(Object item, Object data, boolean idle) {
                                if(request.callback!=null)
                                    request.callback.onLoaded(request.target, data, idle);
                            }

                            @Override
                            public boolean isNeeded(Object item) {
                                return true;
                            }
                        });
                    }
                }
                // Requests left when the dispatcher stops are discarded before the database is
                // released.
                queue.clear();
                ObjectDatabase.release();
            }
        }
                .start();
    }

    /**
     * Creates the queue and its delayed worker on first use, guarded by double-checked locking on
     * this loader; full queues drop their oldest job as enqueue() does.
     */
    void enqueueLowPriority(ClusterItem item, LoadCallback callback) {
        if(lowPriorityQueue==null) {
            synchronized(this) {
                if(lowPriorityQueue==null) {
                    lowPriorityQueue=new LinkedBlockingDeque(160);
                    startWorker("PreviewLoader LP", lowPriorityQueue, 100L);
                }
            }
        }
        // The null path makes the worker rebuild the preview with createPreview().
        ItemLoadRequest request=new ItemLoadRequest(item, null, callback);
        while(!lowPriorityQueue.offer(request))
            lowPriorityQueue.pollFirst();
    }
}
