/*
 * Runs a background thread that, when a draw requests it, posts one easing step to the view's UI
 * thread, moving the current page 40% of the remaining distance toward its resting x. A step that
 * moves invalidates the view, whose onDraw requests again, so the loop ends when a step finds
 * nothing to move. The thread holds the view only weakly and stops once the view is collected.
 */
package eu.brisario.android.commons.gallery;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Animates the center image of the gallery view back into the visible area
 * after it has been dragged or zoomed out of bounds.
 */
class ScrollAnimator implements Runnable {
	/**
	 * Capacity one: requests made while a signal is pending are dropped, not queued.
	 */
	private final ArrayBlockingQueue signals = new ArrayBlockingQueue(1);
	private final WeakReference viewRef;
	private int targetX, targetY;

	ScrollAnimator(GalleryView view) {
		viewRef = new WeakReference(view);
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		for (; viewRef.get() != null;) {
			Boolean signal;
			try {
				// The one-second timeout rechecks the weak reference even when no draws arrive.
				signal = (Boolean) signals.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			if (signal != null) {
				final GalleryView view = (GalleryView) viewRef.get();
				if (view != null)  {
					view.post(new Runnable() {
						@Override
						public void run() {
							if (scroll(ScrollAnimator.this, view)) {
								view.invalidate();
							}
						}
					});
				} else {
					return;
				}
				try {
					// Limits steps to about 24 per second.
					Thread.sleep(41);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private boolean stepScroll(GalleryView view) {
		int mode = view.getMotionMode();
		if (mode != GalleryView.MOTION_NONE) {
			return false;
		}
		GalleryPage bitmap = view.getCenterGalleryBitmap();
		int extent = bitmap.scaleSecond(targetX, targetY);
		int oldScroll = view.getCenterBitmapPosX();
		int newScroll;
		// A page narrower than the view is centered; a wider page is pulled back only when a gap
		// shows at its left or right edge.
		if (extent < targetX) {
			newScroll = (targetX - extent) / 2;
		} else {
			if (oldScroll > 0) {
				newScroll = 0;
			} else if (oldScroll < targetX - extent) {
				newScroll = targetX - extent;
			} else {
				return false;
			}
		}
		// Rounding away from zero gives at least one pixel per step. From -940 toward 0 the first
		// step is 376, and a remaining -1 gives -0.4, which floors to -1.
		double move = (newScroll - oldScroll) * 0.4;
		if (move > 0)
			move = Math.ceil(move);
		else if (move < 0)
			move = Math.floor(move);
		else
			return false;
		view.scrollBy((int) move);
		return true;
	}

	static boolean scroll(ScrollAnimator animator, GalleryView view) {
		return animator.stepScroll(view);
	}

	void requestScroll(int extentX, int extentY) {
		this.targetX = extentX;
		this.targetY = extentY;

		signals.offer(Boolean.TRUE);
	}
}
