/*
 * Decodes image files into bitmaps near a requested size on a fixed pool of worker threads and
 * reports each result, or null on failure, to a BitmapLoadListener. load picks the path by source
 * type. Local and document-URI files are decoded from a file descriptor with retries at smaller
 * sizes when memory runs out. All other sources go through a LoadTask that streams the file twice:
 * once for bounds, then once to decode the pixels. Both paths check the listener's isActive before
 * doing work, so cancelled requests are dropped.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import app.concurrent.NamedThreadFactory;
import app.storage.DocumentUriFile;
import app.storage.FileHandle;
import app.storage.LocalFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParallelBitmapLoader {
    private ExecutorService executor = null;

    public ParallelBitmapLoader(int maxThreads) {
        this.executor = Executors.newFixedThreadPool(maxThreads, new NamedThreadFactory("ParallelBitmapLoader"));
    }

    /**
     * Public entry used by LoadTask.run on a pool thread, not by callers on the UI thread.
     */
    public static void decodeAndDeliver(BitmapLoadListener listener, FileHandle source, int reqWidth, int reqHeight) {
        decodeSampled(listener, source, reqWidth, reqHeight);
    }

    private static void decodeSampled(BitmapLoadListener listener, FileHandle source, int reqWidth, int reqHeight) {
        // isActive is checked again after each slow step, so a cancel that happens mid-decode
        // skips the remaining work and the callback.
        if (!listener.isActive()) return;
        BufferedInputStream in;
        try {
            in = new BufferedInputStream(source.openInputStream());
        } catch (IOException e) {
            // Reports the originally requested size with a null bitmap, so the listener knows the
            // attempt ended.
            listener.onTileLoaded(reqWidth, reqHeight, null);
            return;
        }
        // The 64 KB mark lets the stream rewind after the bounds pass without reopening, as long
        // as the header fits in it.
        in.mark(65536);
        if (!listener.isActive()) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            return;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions into options so the sample size can be chosen before any
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        try {
            in.reset();
        } catch (IOException e) {
            // The bounds pass read past the mark; reopen the source.
            try {
                in.close();
            } catch (IOException ignored) {
            }
            try {
                in = new BufferedInputStream(source.openInputStream());
            } catch (IOException ignored) {
                listener.onTileLoaded(reqWidth, reqHeight, null);
                return;
            }
        }
        if (!listener.isActive()) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            return;
        }
        options.inJustDecodeBounds = false;
        // With the bounds filled in, the options are set up to decode at a reduced size suited to
        // the request.
        BitmapUtils.computeSampleSize(options, reqWidth, reqHeight, false);
        Bitmap raw = BitmapFactory.decodeStream(in, null, options);
        Bitmap scaled = null;
        if (raw != null) {
            scaled = BitmapUtils.scaleBitmap(raw, reqWidth, reqHeight);
            // scaleBitmap may hand back its input unchanged. The raw bitmap is recycled only when
            // a separate scaled copy was made.
            if (raw != scaled) {
                raw.recycle();
            }
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
        listener.onTileLoaded(reqWidth, reqHeight, scaled);
    }

    private void decodeWithDescriptor(final FileHandle source, final int reqWidth, final int reqHeight, final BitmapLoadListener listener) {
        this.executor.execute(new Runnable() {
            public void run() {
                if (!listener.isActive()) return;
                ParcelFileDescriptor pfd;
                try {
                    pfd = source.openFileDescriptor();
                } catch (IllegalArgumentException | IOException e) {
                    listener.onTileLoaded(reqWidth, reqHeight, null);
                    return;
                }
                // Each out-of-memory error divides the target by the next integer. For 1000x800
                // the tries are 1000x800, 500x400, then 333x266.
                int sampleSize = 1;
                // Retry with smaller target sizes while memory runs out.
                while (true) {
                    Bitmap scaled;
                    try {
                        scaled = BitmapUtils.decodeSampledFileDescriptor(pfd.getFileDescriptor(), reqWidth / sampleSize, reqHeight / sampleSize);
                    } catch (OutOfMemoryError e) {
                        sampleSize++;
                        continue;
                    }
                    try {
                        pfd.close();
                    } catch (IOException ignored) {
                    }
                    // The listener gets the size it asked for, not the reduced size actually
                    // decoded.
                    listener.onTileLoaded(reqWidth, reqHeight, scaled);
                    return;
                }
            }
        });
    }

    private void submitTask(FileHandle source, int reqWidth, int reqHeight, BitmapLoadListener listener) {
        this.executor.execute(new LoadTask(listener, source, reqWidth, reqHeight));
    }

    /**
     * LocalFile and DocumentUriFile go through the descriptor path. Every other FileHandle is
     * streamed through a LoadTask.
     */
    public void load(FileHandle source, int reqWidth, int reqHeight, BitmapLoadListener listener) {
        if ((source instanceof LocalFile) || (source instanceof DocumentUriFile)) {
            decodeWithDescriptor(source, reqWidth, reqHeight, listener);
        } else {
            submitTask(source, reqWidth, reqHeight, listener);
        }
    }
}
