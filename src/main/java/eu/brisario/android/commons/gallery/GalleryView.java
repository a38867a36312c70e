/*
 * Shows a media list one item at a time with the previous and next items laid out beside it, using
 * a three-page window in bitmaps (previous, current, next) that moveTo, setMedia and the snap step
 * in onDraw shift or refill. Entries are loaded as FutureTasks on a small pool and prefetched two
 * positions ahead or behind. They are then awaited and turned into GalleryPage objects on the
 * calling thread. Touch input goes through a scale detector and a gesture detector, which set
 * motionMode. Single-finger drags move centerX directly, and each draw asks ScrollAnimator to ease
 * the current page back into place.
 */
package eu.brisario.android.commons.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.image.ImageSource;

/**
 * Horizontally scrolled gallery view. It shows the current image together with
 * its previous and next neighbours and supports dragging, pinch zoom and
 * double-tap zoom.
 */
public class GalleryView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
	/**
	 * Result of loading one position; any field may be null, and loadEntry returns a slot with all
	 * three null when the load task fails or the wait is interrupted.
	 */
	static class Slot {
		final Uri uri;
		final Integer mediaType;
		final Bitmap bitmap;

		Slot(Uri uri, Integer mediaType, Bitmap bitmap) {
			super();
			this.uri = uri;
			this.mediaType = mediaType;
			this.bitmap = bitmap;
		}
	}

	/**
	 * ThreadPoolExecutor only grows past its core size when its queue is full, and this queue is
	 * unbounded, so at most two load tasks run at once and the rest wait in order.
	 */
	final ExecutorService executor = new ThreadPoolExecutor(2, 3, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Load tasks keyed by position; getOrLoadTask prunes and fills it, and setMedia empties it
	 * when the supplier changes.
	 */
	private final Map tasks = new ConcurrentHashMap();
	private int motionMode = 0;
	/**
	 * Left x of the current page in view pixels; drags, zooms and ScrollAnimator all shift it, and
	 * the neighbours are drawn relative to it.
	 */
	private int centerX = 0;
	/**
	 * When set, the next onDraw recenters the current page and clears the flag; moveTo and
	 * setMedia set it after replacing the pages.
	 */
	private boolean needsLayout = true;
	/**
	 * Set when a single-finger drag ends, so the next onDraw decides whether the page was pulled
	 * far enough to switch to a neighbour.
	 */
	private boolean snapPending = false;

	/**
	 * Slot 0 holds the previous page, 1 the current page and 2 the next; a slot is null past
	 * either end of the list or when decoding returned null.
	 */
	private final GalleryPage[] bitmaps = new GalleryPage[3];

	private PointF lastTouch = new PointF();

	private PointF lastFocus = new PointF();

	private ImageSource mediaSupplier = null;
	/**
	 * Stays Integer.MIN_VALUE until setMedia accepts a start position. Neither current - 1 nor
	 * current + 1 can then equal a valid position, so the first moveTo takes the full-reload
	 * branch.
	 */
	private int currentIndex = Integer.MIN_VALUE;
	private final int sampleSize;
	private final int touchSlop;
	private final ScrollAnimator scroller = new ScrollAnimator(this);
	private final Collection listeners = new ArrayList();

	static final int MOTION_NONE = 0x00;
	static final int MOTION_SCROLL = 0x01;
	static final int MOTION_ZOOM = 0x02;
	static final int MOTION_DOUBLE_TAP = 0x03;

	private final ScaleGestureDetector scaleDetector;

	private final GestureDetector gestureDetector;

	public GalleryView(Context context, int sampleSize) {
		super(context);
		this.sampleSize = sampleSize;
		this.touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
		this.scaleDetector = new ScaleGestureDetector(getContext(), this);
		this.gestureDetector = new GestureDetector(getContext(), this);
		setOnTouchListener(this);
		bitmaps[0] = null;
		bitmaps[1] = null;
		bitmaps[2] = null;
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.sampleSize = 1;
		this.touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
		this.scaleDetector = new ScaleGestureDetector(getContext(), this);
		this.gestureDetector = new GestureDetector(getContext(), this);
		setOnTouchListener(this);
		bitmaps[0] = null;
		bitmaps[1] = null;
		bitmaps[2] = null;
	}

	/**
	 * Gives code outside the class access to the private createEntry.
	 */
	public static Slot loadSlot(GalleryView view, int position) {
		return view.createEntry(position);
	}

	/**
	 * Media type 1 with a URI is decoded from the URI at the view's sample size. Any other type, a
	 * missing URI or an IOException falls back to a page built from the slot's bitmap at sample
	 * size 1, and null is returned only when that also throws.
	 */
	private GalleryPage decodeBitmap(Slot slot) {
		GalleryPage bitmap;
		bitmap = null;
		if (slot.mediaType != null && slot.mediaType == 1) {
			if (slot.uri == null) {
				bitmap = null;
			} else {
				try {
					bitmap = new GalleryPage(this, slot.uri, slot.bitmap, sampleSize);
				} catch (IOException e) {
					bitmap = null;
				}
			}
		}
		if (bitmap == null) {
			try {
				bitmap = new GalleryPage(this, null, slot.bitmap, 1);
			} catch (IOException e) {
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Once more than nine tasks are cached, entries further than four positions from the requested
	 * one are dropped; with 10 entries and position 20, keys below 16 or above 24 go. Removing an
	 * entry does not stop a task already handed to the executor.
	 */
	private FutureTask getOrLoadTask(int position) {
		if (tasks.size() > 9) {
			for (Iterator it = tasks.keySet().iterator(); it.hasNext();) {
				Integer pos = (Integer) it.next();
				if (pos < position - 4 || pos > position + 4)
					it.remove();
			}
		}
		// A cached task is reused, so a position that was prefetched and not pruned since is
		// loaded by the supplier only once.
		FutureTask task = (FutureTask) tasks.get(position);
		if (task == null) {
			task = new FutureTask(new GalleryTask(this, position));
			tasks.put(position, task);
			executor.execute(task);
		}
		return task;
	}

	/**
	 * Waits for the position's task on the calling thread. A failed task or an interrupt yields an
	 * empty slot, and the interrupt flag is set again so callers can still see it.
	 */
	private Slot loadEntry(int position) {
		FutureTask task = getOrLoadTask(position);
		try {
			return (Slot) task.get();
		} catch (ExecutionException e) {
			return new Slot(null, null, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new Slot(null, null, null);
		}
	}

	/**
	 * Needs setMedia to have set the supplier; a failing getBitmap only leaves the bitmap null,
	 * and the URI and media type are still read.
	 */
	private Slot createEntry(int position) {
		Bitmap bitmap;
		try {
			bitmap = mediaSupplier.getBitmap(position);
		} catch (IOException e) {
			bitmap = null;
		}
		return new Slot(mediaSupplier.getUri(position), mediaSupplier.getMediaType(position), bitmap);
	}

	/**
	 * Scales the current page about (focusX, focusY) and never lets its scale fall below 1. At
	 * scale 1.5, a factor of 0.5 would give 0.75, so the factor becomes 1/1.5 and the result is
	 * exactly 1.
	 */
	private void zoomAt(float focusX, float focusY, float factor) {
		if (bitmaps[1].getScale() * factor < 1.0) {
			factor = (float) (1.0 / bitmaps[1].getScale());
		}
		bitmaps[1].zoom(factor);
		// A point focusX - centerX px into the page moves to factor times that distance, and
		// shifting centerX by the difference keeps it under focusX. For example, centerX 100,
		// focusX 300 and factor 2 give a new centerX of -100, and the point stays at 300.
		centerX -= (factor - 1.0F) * (focusX - centerX);
		GalleryPage bitmap = bitmaps[1];
		// The same correction vertically, measured from the page's own offset.
		bitmap.scroll((int) ((1.0F - factor) * (focusY - bitmap.getOffset())));
	}

	void scrollBy(int move) {
		centerX += move;
	}

	public void addListener(GalleryCallback listener) {
		listeners.add(listener);
	}

	int getCenterBitmapPosX() {
		return centerX;
	}

	GalleryPage getCenterGalleryBitmap() {
		return bitmaps[1];
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public Short getExifOrientation() {
		if (bitmaps[1] == null) {
			return null;
		} else {
			return (short) bitmaps[1].getExtent();
		}
	}

	/**
	 * Returns the supplier of the media shown in this view.
	 */
	public ImageSource getMediaSupplier() {
		return mediaSupplier;
	}

	int getMotionMode() {
		return motionMode;
	}

	/**
	 * Moves the view to the given entry of the media supplier.
	 *
	 * @param position
	 *            of the new entry.
	 * @return false if the position is outside the supplier's entries
	 */
	public boolean moveTo(int position) {
		// Kept for the listeners, which receive both the old and the new index once the pages have
		// changed.
		int oldPosition = currentIndex;
		// Reads the supplier, so setMedia must have been called first.
		if (position < 0 || position >= mediaSupplier.getCount()) {
			/* invalid target, outside model bounds */
			return false;
		}
		int current = currentIndex;
		// A step back reuses the current and previous pages, recycles the next one and loads only
		// the new previous page; the step-forward branch mirrors this.
		if (position == current - 1) {
			currentIndex = current - 1;
			if (bitmaps[2] != null)
				bitmaps[2].recycle();
			bitmaps[2] = bitmaps[1];
			bitmaps[1] = bitmaps[0];
			if (currentIndex > 0) {
				bitmaps[0] = decodeBitmap(loadEntry(currentIndex - 1));
			} else {
				bitmaps[0] = null;
			}
			if (currentIndex >= 2) {
				// Starts loading two positions back without waiting, so a further step back finds
				// its task done or running.
				getOrLoadTask(currentIndex - 2);
			}
		} else if (position == current + 1) {
			currentIndex = current + 1;
			if (bitmaps[0] != null)
				bitmaps[0].recycle();
			bitmaps[0] = bitmaps[1];
			bitmaps[1] = bitmaps[2];
			if (currentIndex + 1 < mediaSupplier.getCount()) {
				bitmaps[2] = decodeBitmap(loadEntry(currentIndex + 1));
			} else {
				bitmaps[2] = null;
			}
			if (currentIndex + 2 < mediaSupplier.getCount()) {
				getOrLoadTask(currentIndex + 2);
			}
		} else {
			// Any other jump, including to the same position, recycles all three pages and reloads
			// them, waiting on up to three tasks.
			currentIndex = position;
			if (bitmaps[0] != null)
				bitmaps[0].recycle();
			if (bitmaps[1] != null)
				bitmaps[1].recycle();
			if (bitmaps[2] != null)
				bitmaps[2].recycle();

			if (currentIndex >= 1) {
				bitmaps[0] = decodeBitmap(loadEntry(currentIndex - 1));
			} else {
				bitmaps[0] = null;
			}
			bitmaps[1] = decodeBitmap(loadEntry(currentIndex));
			if (currentIndex + 1 < mediaSupplier.getCount()) {
				bitmaps[2] = decodeBitmap(loadEntry(currentIndex + 1));
			} else {
				bitmaps[2] = null;
			}
			if (currentIndex >= 2) {
				getOrLoadTask(currentIndex - 2);
			}
			if (currentIndex + 2 < mediaSupplier.getCount()) {
				getOrLoadTask(currentIndex + 2);
			}
		}
		// The new current page is recentered on the next draw, which discards any pan left from
		// before.
		needsLayout = true;
		invalidate();
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			GalleryCallback callback = (GalleryCallback) it.next();
			callback.onSizeChanged(oldPosition, currentIndex);
		}
		return true;
	}

	/**
	 * Initialize gallery view data to the specified position of entries.
	 *
	 * @param mediaSupplier
	 *            for the contents of this view
	 * @param startPosition
	 *            of the entry shown first
	 */
	public void setMedia(ImageSource mediaSupplier, int startPosition) {
		// Emptying the cache keeps the old supplier's results from being served for the new
		// supplier's positions; tasks already submitted keep running.
		tasks.clear();
		this.mediaSupplier = mediaSupplier;
		// An invalid start keeps the old pages and index, but the new supplier stays installed.
		if (startPosition < 0 || startPosition >= mediaSupplier.getCount()) {
			/* invalid target, outside model bounds */
			return;
		}
		currentIndex = startPosition;
		if (bitmaps[0] != null)
			bitmaps[0].recycle();
		if (bitmaps[1] != null)
			bitmaps[1].recycle();
		if (bitmaps[2] != null)
			bitmaps[2].recycle();

		if (currentIndex >= 1) {
			bitmaps[0] = decodeBitmap(loadEntry(currentIndex - 1));
		} else {
			bitmaps[0] = null;
		}
		bitmaps[1] = decodeBitmap(loadEntry(currentIndex));
		if (currentIndex + 1 < mediaSupplier.getCount()) {
			bitmaps[2] = decodeBitmap(loadEntry(currentIndex + 1));
		} else {
			bitmaps[2] = null;
		}
		needsLayout = true;
		invalidate();
		if (currentIndex >= 2) {
			getOrLoadTask(currentIndex - 2);
		}
		if (currentIndex + 2 < mediaSupplier.getCount()) {
			getOrLoadTask(currentIndex + 2);
		}
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			GalleryCallback callback = (GalleryCallback) it.next();
			callback.onSizeChanged(Integer.MIN_VALUE, currentIndex);
		}
	}

	/**
	 * Renders the whole view into a new ARGB_8888 bitmap of its current size; before layout that
	 * size is zero, and Bitmap.createBitmap throws IllegalArgumentException.
	 */
	public Bitmap captureBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(canvas);
		return bitmap;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Runs on the second touch-down of a double tap, before onTouch's switch, so that
		// ACTION_DOWN does not start a scroll.
		motionMode = MOTION_DOUBLE_TAP;
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		if (motionMode == MOTION_DOUBLE_TAP) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				if (bitmaps[1] == null) {
					motionMode = MOTION_NONE;
					return true;
				}
				double factor;
				// Toggles between scale 1 and 4: from scale 1 the factor is 4, and from scale 4 it
				// is 0.25. The threshold sits just below 4, so a scale slightly under 4 also zooms
				// back out.
				if (bitmaps[1].getScale() >= 3.99) {
					factor = 1.0 / bitmaps[1].getScale();
				} else {
					factor = 4.0 / bitmaps[1].getScale();
				}
				zoomAt(e.getX(), e.getY(), (float) factor);
				motionMode = MOTION_NONE;
				invalidate();
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmaps[1] == null)
			return;
		int pos = currentIndex;
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Width of the current page at its present scale for this canvas; centerSpace is the slot
		// it takes, at least one view wide.
		int centerExtent = bitmaps[1].scaleSecond(width, height);
		int centerSpace = Math.max(centerExtent, width);
		if (needsLayout) {
			// Centers the page: a width of 1080 and an extent of 800 give centerX 140.
			centerX = (width - centerExtent) / 2;
			needsLayout = false;
		}
		if (snapPending) {
			snapPending = false;

			// Margin is the empty space on each side of a page narrower than the view (140 in the
			// example above), so centerX - margin is how far the slot was dragged from rest.
			int margin = (centerSpace - centerExtent) / 2;
			// Switching back needs a drag beyond the paging touch slop and a previous page. With a
			// slop of 50, centerX 300 and margin 140, the slot moved 160 px right, so the view
			// switches.
			if (centerX - margin > touchSlop && pos > 0 && bitmaps[0] != null) {
				currentIndex = pos - 1;
				// move to the left
				int prevExtent = bitmaps[0].scaleSecond(width, height);
				int prevSpace = Math.max(prevExtent, width);
				// Places the new current page exactly where it was drawn as the previous
				// neighbour, so nothing jumps. Continuing the example with a 1080-wide previous
				// page gives 300 - 140 - 20 - 1080 = -940, which ScrollAnimator then eases toward
				// 0.
				centerX = centerX - margin - 20 - prevSpace + (prevSpace - prevExtent) / 2;
				if (bitmaps[2] != null)
					bitmaps[2].recycle();
				bitmaps[2] = bitmaps[1];
				bitmaps[1] = bitmaps[0];
				if (currentIndex >= 1) {
					bitmaps[0] = decodeBitmap(loadEntry(currentIndex - 1));
				} else {
					bitmaps[0] = null;
				}
				if (currentIndex >= 2) {
					getOrLoadTask(currentIndex - 2);
				}
				for (Iterator it = listeners.iterator(); it.hasNext();) {
					GalleryCallback callback = (GalleryCallback) it.next();
					callback.onSizeChanged(pos, currentIndex);
				}
			} else if (centerX + centerExtent + margin - width < -touchSlop && currentIndex + 1 < mediaSupplier.getCount()
					&& bitmaps[2] != null) {
				currentIndex += 1;
				// move to the right
				int nextExtent = bitmaps[2].scaleSecond(width, height);
				int nextSpace = Math.max(nextExtent, width);
				// Matches the x at which bitmaps[2] is drawn below, so the new current page stays
				// in place.
				centerX = centerX + centerExtent + margin + 20 + (nextSpace - nextExtent) / 2;
				if (bitmaps[0] != null)
					bitmaps[0].recycle();
				bitmaps[0] = bitmaps[1];
				bitmaps[1] = bitmaps[2];
				if (currentIndex + 1 < mediaSupplier.getCount()) {
					bitmaps[2] = decodeBitmap(loadEntry(currentIndex + 1));
				} else {
					bitmaps[2] = null;
				}
				if (currentIndex + 2 < mediaSupplier.getCount()) {
					getOrLoadTask(currentIndex + 2);
				}
				for (Iterator it = listeners.iterator(); it.hasNext();) {
					GalleryCallback callback = (GalleryCallback) it.next();
					callback.onSizeChanged(pos, currentIndex);
				}
			}
		}
		// Neighbours are drawn after the current page, each beyond its own slot and a fixed 20 px
		// spacing.
		bitmaps[1].draw(canvas, centerX);

		if (bitmaps[0] != null) {

			int prevExtent = bitmaps[0].scaleSecond(width, height);
			int prevSpace = Math.max(prevExtent, width);

			// Recomputed rather than reusing centerExtent, because a snap above may have replaced
			// the current page.
			int centerExtent2 = bitmaps[1].scaleSecond(width, height);
			int centerSpace2 = Math.max(centerExtent2, width);
			bitmaps[0].draw(canvas, centerX - (centerSpace2 - centerExtent2) / 2 - 20 - prevSpace + (prevSpace - prevExtent) / 2);
		}
		if (bitmaps[2] != null) {

			int nextExtent = bitmaps[2].scaleSecond(width, height);
			int nextSpace = Math.max(nextExtent, width);

			int centerExtent3 = bitmaps[1].scaleSecond(width, height);
			int centerSpace3 = Math.max(centerExtent3, width);
			bitmaps[2].draw(canvas, centerX + centerExtent3 + (centerSpace3 - centerExtent3) / 2 + 20 + (nextSpace - nextExtent) / 2);
		}
		// Passes the canvas size to ScrollAnimator. Each animation step that moves invalidates the
		// view, which draws again and requests the next step.
		scroller.requestScroll(width, height);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (bitmaps[1] == null)
			return true;

		zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
		// Besides zooming, this follows the pinch focus since the last callback, so two fingers
		// can also pan.
		centerX += detector.getFocusX() - lastFocus.x;
		if (bitmaps[1] != null)
			bitmaps[1].scroll((int) (detector.getFocusY() - lastFocus.y));
		lastFocus.set(detector.getFocusX(), detector.getFocusY());
		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// A mode other than MOTION_NONE stops onTouch's drag handling and makes ScrollAnimator
		// skip its steps until onScaleEnd.
		motionMode = MOTION_ZOOM;
		lastFocus.set(detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		motionMode = MOTION_NONE;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (bitmaps[1] == null)
			return true;
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			GalleryCallback callback = (GalleryCallback) it.next();
			callback.onUpdate();
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Passes touch events to the gesture detectors and handles single-touch
	 * dragging of the images.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Both detectors see the event before the switch, so onDoubleTap and onScaleBegin can
		// change motionMode first.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (motionMode == MOTION_NONE) {
				/* detect single-touch for scrolling */
				motionMode = MOTION_SCROLL;
				lastTouch.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			v.performClick();
			if (motionMode == MOTION_SCROLL) {
				/* detect end of single-touch scrolling */
				motionMode = MOTION_NONE;
				// The snap decision waits for onDraw, which knows the canvas size and the page
				// extents.
				snapPending = true;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// While dragging, horizontal moves pan centerX and vertical moves scroll the page,
			// each by the change since the last event.
			if (motionMode == MOTION_SCROLL) {
				/* keep scrolling as the move continues */
				centerX += event.getX() - lastTouch.x;
				if (bitmaps[1] != null)
					bitmaps[1].scroll((int) (event.getY() - lastTouch.y));
				lastTouch.set(event.getX(), event.getY());
				invalidate();
			}
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

}
