/*
 * Decodes rectangular regions of one large image for a view on a dedicated background thread,
 * keeping only the latest result. The constructor builds a BitmapRegionDecoder from an SMB share,
 * Dropbox, or a content resolver descriptor, then starts the thread. getRegion returns the cached
 * bitmap when the rectangle and sample size match. Otherwise it queues a request and returns null.
 * The thread decodes the request, stores it with setResult and invalidates the view so it calls
 * getRegion again. The cached bitmap and request are shared between the two threads under this
 * object's monitor.
 */
package app.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import app.util.SmbUris;
import cloud.ClientCache;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class RegionDecoder implements Runnable {
	/**
	 * Capacity one means only the most recent region waits. Older requests are replaced, not
	 * queued behind it.
	 */
	private final BlockingQueue requestQueue = new ArrayBlockingQueue(1);
	private final BitmapRegionDecoder decoder;
	private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private Bitmap lastBitmap = null;
	private RegionRequest lastRequest;
	/**
	 * A weak reference keeps the decode thread from holding the view alive, and the loop ends once
	 * the view is collected.
	 */
	private final WeakReference viewRef;
	private volatile boolean stopped = false;

	RegionDecoder(View view, Uri uri) throws IOException {
		this.viewRef = new WeakReference(view);

		// The image bytes are read only while the decoder is built, and each stream or descriptor
		// is closed right after.
		if (uri.getScheme().equals("smb")) {
			CIFSContext session = SmbUris.openSession(view.getContext(), uri);
			final SmbFile smbFile = new SmbFile(uri.toString(), session);
			BufferedInputStream inputStream = new BufferedInputStream(new SmbFileInputStream(smbFile));
			try {
				this.decoder = BitmapRegionDecoder.newInstance(inputStream, false);
			} finally {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		} else if (uri.getScheme().equals("dbx")) {
			DbxClientV2 client = ClientCache.getClient(uri.getAuthority());
			DbxDownloader<?> download = null;
			try {
				download = client.files().download(uri.getPath());
			} catch (DbxException e) {
				// On a Dropbox failure the decoder stays null and the return skips starting the
				// decode thread.
				Log.d("BitmapViewRegionDecoder", e.getLocalizedMessage());
				this.decoder = null;
				return;
			}
			InputStream inputStream = new BufferedInputStream(download.getInputStream());
			try {
				this.decoder = BitmapRegionDecoder.newInstance(inputStream, false);
			} finally {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
				download.close();
			}
		} else {
			ContentResolver resolver = view.getContext().getContentResolver();
			ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(uri, "r");
			try {
				this.decoder = BitmapRegionDecoder.newInstance(fileDescriptor.getFileDescriptor(), false);
			} finally {
				try {
					fileDescriptor.close();
				} catch (IOException ignored) {
				}
			}
		}
		(new Thread(this, "BitmapViewRegionDecoder")).start();
	}

	/**
	 * Synchronized so getRegion never sees a request paired with another request's bitmap.
	 */
	private synchronized void setResult(RegionRequest request, Bitmap bitmap) {
		this.lastRequest = request;
		this.lastBitmap = bitmap;
	}

	/**
	 * Returns the decoded region if it matches the last finished request; otherwise
	 * queues a new request (replacing any pending one) and returns null.
	 */
	public Bitmap getRegion(Rect rect, int sampleSize) {
		synchronized (this) {
			// A cache hit needs an equal rectangle and the same sample size. Any change forces a
			// new decode.
			if (this.lastBitmap != null && this.lastRequest.rect.equals(rect) && this.lastRequest.sampleSize == sampleSize) {
				return this.lastBitmap;
			} else {
				// The old bitmap is recycled here because it can no longer be returned once a
				// different region is wanted.
				if (this.lastBitmap != null) {
					this.lastBitmap.recycle();
					this.lastBitmap = null;
				}

				// Polling first empties the single slot, so the offer always succeeds and replaces
				// any request not yet taken.
				this.requestQueue.poll();
				// Copies the rectangle so later changes to the caller's Rect cannot alter the
				// queued request.
				this.requestQueue.offer(new RegionRequest(new Rect(rect.left, rect.top, rect.right, rect.bottom), sampleSize));
				return null;
			}
		}
	}

	void stop() {
		this.stopped = true;
	}

	// Decodes queued regions until the view is gone or stop() is called, then releases everything.
	@Override
	public void run() {
		while (true) {
			Object regionView;
			while (((View) (regionView = this.viewRef.get())) != null && !this.stopped) {
				RegionRequest request = null;
				try {
					// The 100 ms timeout lets the loop notice stop() or loss of the view even when
					// no requests arrive.
					request = (RegionRequest) this.requestQueue.poll(100L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				if (request == null) {
					continue;
				}
				if (this.stopped) {
					break;
				}

				Bitmap b = null;
				// One options object is reused for every decode, which is only valid because a
				// single thread runs this loop.
				this.decodeOptions.inSampleSize = request.sampleSize;
				try {
					b = this.decoder.decodeRegion(request.rect, this.decodeOptions);
				} catch (IllegalArgumentException e) {
					continue;
				} catch (OutOfMemoryError e) {
					Log.d("BitmapViewRegionDecoder", "Out of memory. "+e.getLocalizedMessage());
					continue;
				}
				if (b == null) {
					continue;
				}
				// A result that finishes after stop() is discarded, so nothing is published during
				// shutdown.
				if (this.stopped) {
					break;
				}

				setResult(request, b);
				regionView = this.viewRef.get();
				// Invalidating from this worker thread makes the view redraw and ask getRegion
				// again, which then hits the cache.
				if (regionView != null) {
					((View) regionView).postInvalidate();
				}
			}

			// Runs once the view is gone or stopped is set, and frees the cached bitmap and the
			// native decoder.
			this.requestQueue.clear();
			if (this.lastBitmap != null) {
				this.lastBitmap.recycle();
				this.lastBitmap = null;
			}

			if (this.decoder != null) {
				this.decoder.recycle();
			}
			return;
		}
	}
}
