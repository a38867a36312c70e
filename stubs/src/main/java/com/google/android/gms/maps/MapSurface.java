/*
 * Part of the stand-in for the Google Maps SDK (play-services-maps), not a class of the SDK: the
 * real SDK needs Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

/**
 * The view of a stand-in map: draws it, and turns touches into taps, pans and marker drags.
 */
@SuppressLint("ViewConstructor")
final class MapSurface extends View {
	private final GoogleMap map;
	private final int touchSlop;
	private final Runnable startDrag = this::startDrag;
	private Marker touched = null;
	private boolean moved = false;
	private boolean dragging = false;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;

	MapSurface(final Context context, final GoogleMap map) {
		super(context);
		this.map = map;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		map.draw(canvas);
	}

	/** A new size shows another part of the world, as a camera move does. */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.postCameraIdle();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			dragging = false;
			touched = map.markerAt(x, y);
			if (touched != null && touched.isDraggable()) {
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				map.onMarkerDragged(touched, Math.round(x), Math.round(y));
				return true;
			}
			if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
				moved = true;
				removeCallbacks(startDrag);
			}
			if (moved) {
				// Whole pixels are panned; the rest is kept for the next move.
				final int dx = (int) (lastX - x);
				final int dy = (int) (lastY - y);
				if (dx != 0 || dy != 0) {
					map.panBy(dx, dy);
					lastX -= dx;
					lastY -= dy;
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			if (dragging) {
				map.onMarkerDragEnd(touched);
			} else if (moved) {
				map.postCameraIdle();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				map.onTap(touched);
				performClick();
			}
			touched = null;
			dragging = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void startDrag() {
		if (touched != null) {
			dragging = true;
			map.onMarkerDragStart(touched);
		}
	}
}
