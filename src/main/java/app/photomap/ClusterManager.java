/*
 * Groups the items visible on a Google map into screen-space clusters and shows each cluster as a
 * drawn bitmap marker. requestClusters runs at most one refresh at a time through the busy flag; a
 * request arriving meanwhile is parked in pendingRequest, newer ones replacing older, and is
 * dispatched when the running refresh ends. refreshClusters projects cursor rows to screen pixels
 * and merges points closer than mergeDistance, then hands the clusters to a MarkerAdderThread that
 * loads one preview per cluster, draws the marker bitmaps and adds the markers through a Handler.
 * markerClusters links shown markers to their clusters, and pendingBitmaps holds the drawn bitmaps
 * until the next refresh recycles them.
 */
package app.photomap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.database.cursor.CursorHolder;
import app.image.BitmapUtils;
import ranges.IndexRange;
import items.ItemSet;
import loading.LoadCallback;
import cluster.ClusterItem;
import sorting.LatLngCursor;
import geometry.Point2D;
import geometry.PointMath;

public class ClusterManager {
	public static int initialGeneration = 1;
	/**
	 * A request carrying this generation only clears the markers instead of clustering.
	 */
	public static int currentGeneration;

	/**
	 * Worker for one refresh: recycles the previous bitmaps, requests a preview per cluster, waits
	 * up to two seconds, draws the remaining clusters with the default icon, waits until every
	 * marker is added, then passes busy on.
	 */
	static class MarkerAdderThread extends Thread {
		final ClusterManager clusterManager;
		final Map<Cluster, PositionedItem> positions;
		/**
		 * Handler() binds to the looper of the thread that constructs this object, so marker
		 * additions and queued requests run there, not on this worker.
		 */
		final Handler handler = new Handler();
		final ClusterRequest request;
		/**
		 * loadLatch drops once per item on its first loaded bitmap; addLatch drops once per marker
		 * put on the map.
		 */
		final CountDownLatch loadLatch;
		final CountDownLatch addLatch;

		MarkerAdderThread(ClusterManager clusterManager, String threadName,
				Map<Cluster, PositionedItem> positions, ClusterRequest request) {
			super(threadName);
			this.clusterManager = clusterManager;
			this.positions = positions;
			this.request = request;
			loadLatch = new CountDownLatch(positions.size());
			addLatch = new CountDownLatch(positions.size());
		}

		private void dispatchRequest(ClusterRequest pendingRequest) {
			clusterManager.refreshClusters(pendingRequest);
		}

		@Override
		public void run() {
			// The markers using these bitmaps were removed by clearMarkers just before this thread
			// was started.
			synchronized (clusterManager.pendingBitmaps) {
				for (Bitmap bitmap : clusterManager.pendingBitmaps) {
					bitmap.recycle();
				}
				clusterManager.pendingBitmaps.clear();
			}

			// Shared with the callbacks: loaded keeps each item's bitmap, and added records which
			// items already have a marker so each is drawn only once.
			final Map<ClusterItem, Bitmap> loaded = new ConcurrentHashMap<>();
			final Set<ClusterItem> added =
				Collections.synchronizedSet(new HashSet<ClusterItem>());

			for (Map.Entry<Cluster, PositionedItem> entry : positions.entrySet()) {
				request.items.loadPreviewAsync(
					entry.getValue().item,
					new BitmapCallback(this, loaded, added, entry));
			}

			try {
				// The result of await is not checked; clusters whose preview has not arrived by
				// the timeout are drawn in the loop below.
				loadLatch.await(2000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			for (Map.Entry<Cluster, PositionedItem> entry : positions.entrySet()) {
				// added.add is the claim: whichever of this loop and the callback adds the item
				// first draws its marker, and the other side draws nothing.
				if (added.add(entry.getValue().item)) {
					Bitmap bitmap = loaded.get(entry.getValue().item);
					if (bitmap == null) {
						bitmap = clusterManager.icon;
					}

					clusterManager.createClusterIcon(
						request.map,
						addLatch,
						handler,
						entry.getKey(),
						entry.getValue().position,
						bitmap);
				}
			}

			try {
				// No timeout here; each drawn marker posts one countDown after addMarker, so this
				// returns once as many markers as clusters are on the map.
				addLatch.await();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}

			ClusterRequest pendingRequest;
			// busy stays true only when a request is queued, so requestClusters keeps queuing
			// rather than starting a second refresh alongside the dispatched one.
			synchronized(clusterManager.busy) {
				pendingRequest = clusterManager.pendingRequest;
				clusterManager.pendingRequest = null;
				clusterManager.busy.set(pendingRequest != null);
			}

			if (pendingRequest != null) {
				// Posted so the queued refresh runs on the handler's thread rather than on this
				// worker.
				handler.post(() -> dispatchRequest(pendingRequest));
			}
		}

		static class BitmapCallback implements LoadCallback {
			final MarkerAdderThread markerAdderThread;
			final Map<ClusterItem, Bitmap> loaded;
			final Set<ClusterItem> added;
			final Map.Entry<Cluster, PositionedItem> entry;

			BitmapCallback(MarkerAdderThread markerAdderThread, Map<ClusterItem, Bitmap> loaded,
						   Set<ClusterItem> added, Map.Entry<Cluster, PositionedItem> entry) {
				this.markerAdderThread = markerAdderThread;
				this.loaded = loaded;
				this.added = added;
				this.entry = entry;
			}

			@Override
			public void onLoaded(Object item, Object bitmap, boolean disposable) {
				Bitmap bmp = (Bitmap)bitmap;
				// put returns null only for an item's first bitmap, so repeated callbacks for the
				// same item neither draw again nor count loadLatch down twice.
				if (loaded.put((ClusterItem)item, bmp) == null) {
					if (added.add((ClusterItem)item)) {
						markerAdderThread.clusterManager.createClusterIcon(
							markerAdderThread.request.map,
							markerAdderThread.addLatch,
							markerAdderThread.handler,
							entry.getKey(),
							entry.getValue().position,
							bmp);
					}
					markerAdderThread.loadLatch.countDown();
				}
			}

			@Override
			public boolean isNeeded(Object item) {
				return true;
			}
		}
	}

	private final NinePatchDrawable background;
	/**
	 * Fallback picture, scaled to size by size, for clusters whose preview did not load in time.
	 */
	private final Bitmap icon;
	private final int iconSize;
	/**
	 * Insets of the image inside the nine-patch background; the bottom one is 22 pixels larger
	 * than the others.
	 */
	private final int paddingLeft, paddingTop, paddingRight, paddingBottom;
	private final int textOffset;
	private final Paint fillPaint;
	private final Paint textPaint;
	private final Paint badgePaint;
	private final int strokeWidth;
	private final int mergeDistance;

	/**
	 * Bitmaps of the markers currently shown, recycled when the next refresh starts.
	 */
	private final List<Bitmap> pendingBitmaps = new ArrayList<Bitmap>();
	/**
	 * Guarded by its own monitor because markers are added from posted runnables while
	 * getClusterForMarker and clearMarkers read or clear it.
	 */
	private final Map<Marker, Cluster> markerClusters = new HashMap<Marker, Cluster>();
	/**
	 * Also serves as the lock for pendingRequest.
	 */
	private final AtomicBoolean busy = new AtomicBoolean(false);
	private ClusterRequest pendingRequest = null;

	ClusterManager(Context context, NinePatchDrawable background,
				   Bitmap icon, int size) {
		this.background = background;
		this.icon = BitmapUtils.scaleBitmap(icon, size, size);
		this.iconSize = size;
		
		float density = context.getResources().getDisplayMetrics().density;
		// dp values are rounded to pixels by adding 0.5 before truncation; at density 2.0 this is
		// (int)4.5 = 4, plus 3 gives 7, so paddingBottom is 29.
		int basePadding = (int)(2.0f * density + 0.5f) + 3;
		paddingTop = basePadding;
		paddingLeft = basePadding;
		paddingBottom = basePadding + 22;
		paddingRight = basePadding;
		
		// At density 2.0 strokeWidth is 6 and textOffset is 2; with size 64 the mergeDistance
		// below is 64 + 29 - 20 = 73 pixels.
		strokeWidth = (int)(3.0f * density + 0.5f);
		textOffset = (int)(1.0f * density + 0.5f);
		
		// clusters whose screen centers are closer than this are merged
		mergeDistance = size + paddingBottom - (int)(10.0f * density + 0.5f);

		// Its colour and alpha are set per refresh in refreshClusters, by map type.
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)(16 * density + 0.5f));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		badgePaint = new Paint();
		badgePaint.setColor(Color.argb(187, 153, 0, 0));
		badgePaint.setAntiAlias(true);
		badgePaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws the marker: enclosing circle (clusters only), nine-patch background, the scaled image, then
	 * a count badge. The marker is added on the handler, which counts down latch.
	 */
	private void createClusterIcon(final GoogleMap map, final CountDownLatch latch,
								   final Handler handler, final Cluster cluster,
								   final LatLng position, final Bitmap bitmap) {
		double w = bitmap.getWidth();
		double h = bitmap.getHeight();
		// Fits the image inside iconSize on both sides keeping its aspect ratio: a 200 by 100
		// bitmap with iconSize 64 gives s = 0.32 and a 64 by 32 image.
		double s = Math.min(iconSize / w, iconSize / h);
		int newWidth = (int)(w * s);
		int newHeight = (int)(h * s);
		int totalWidth = paddingLeft + newWidth + paddingRight;
		int totalHeight = paddingTop + newHeight + paddingBottom;

		Rect backgroundRect = new Rect(0, 0, totalWidth, totalHeight);

		// The radius is in screen pixels, because cluster points are screen coordinates.
		int circleRadius = (int)cluster.getEnclosingCircle().getRadius();
		int bitmapHeight;
		if (cluster.getSize() > 1) {
			bitmapHeight = circleRadius * 2;
			// The bitmap widens to the circle's diameter and the background is centred in it.
			if (totalWidth < circleRadius * 2) {
				int offset = (circleRadius * 2 - totalWidth) / 2;
				backgroundRect.offset(offset, 0);
				totalWidth = circleRadius * 2;
			}
			
			// Either way the background's bottom edge ends up at the circle's centre: a short
			// background is moved down to row r, otherwise the bitmap grows by r below it.
			if (totalHeight < circleRadius) {
				backgroundRect.offset(0, circleRadius - totalHeight);
			}
			else {
				bitmapHeight = totalHeight + circleRadius;
			}
		}
		else {
			bitmapHeight = totalHeight;
		}

		Bitmap markerBitmap = Bitmap.createBitmap(totalWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(markerBitmap);

		if (cluster.getSize() > 1) {
			if (circleRadius <= totalHeight) {
				// Case radius 50, totalHeight 100: the bitmap is 150 high and the circle is
				// centred on row 100, the background's bottom.
				canvas.drawCircle(totalWidth / 2.0f, totalHeight, circleRadius, fillPaint);
			}
			else {
				canvas.drawCircle(totalWidth / 2.0f, circleRadius, circleRadius, fillPaint);
			}

		}

		background.setBounds(backgroundRect);
		background.draw(canvas);

		// The image goes inside the padding of the background, which may have been offset above.
		Rect dst = new Rect(
			backgroundRect.left + paddingLeft,
			backgroundRect.top + paddingTop,
			backgroundRect.left + paddingLeft + newWidth,
			backgroundRect.top + paddingTop + newHeight);
		canvas.drawBitmap(bitmap, null, dst, null);

		if (cluster.getSize() > 1) {
			String clusterCount = Integer.toString(cluster.getSize());
			Rect textBounds = new Rect();
			textPaint.getTextBounds(clusterCount, 0, clusterCount.length(), textBounds);

			// The badge is centred horizontally on the background and its bottom lies textOffset
			// below the image's bottom edge, so it covers the image's lower part.
			RectF circleRect = new RectF(
				backgroundRect.exactCenterX() - textBounds.exactCenterX() - 4,
				backgroundRect.top + paddingTop + newHeight - textBounds.height() - strokeWidth * 2 + textOffset,
				backgroundRect.exactCenterX() + textBounds.exactCenterX() + 4,
				backgroundRect.top + paddingTop + newHeight + textOffset);

			canvas.drawRoundRect(circleRect, 4.0f, 4.0f, badgePaint);
			
			// The baseline is strokeWidth above the image's bottom edge, moved down by textOffset.
			canvas.drawText(clusterCount,
				backgroundRect.exactCenterX(),
				backgroundRect.bottom - paddingBottom - strokeWidth + textOffset,
				textPaint);
		}

		MarkerOptions options = new MarkerOptions();

		if (cluster.getSize() == 1) {
			options.anchor(0.5f, 1.0f);
		}
		else {
			// Anchors the marker on the circle centre: radius 50 with bitmapHeight 150 gives 1 -
			// 50/150 ≈ 0.67, the row 100 where the circle was drawn.
			options.anchor(0.5f, 1.0f - cluster.getEnclosingCircle().getRadius() / bitmapHeight);
		}

		options.position(position);
		options.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
		options.draggable(true);

		// Kept so the next refresh can recycle it once its marker has been removed.
		synchronized (pendingBitmaps) {
			pendingBitmaps.add(markerBitmap);
		}
		
		handler.post(
			new Runnable() {
				@Override
				public void run() {
					// The mapping is recorded before the latch drops, so once addLatch reaches
					// zero every marker of this refresh can be looked up.
					synchronized (markerClusters) {
						markerClusters.put(map.addMarker(options), cluster);
					}
					latch.countDown();
				}
			});
	}

	private void refreshClusters(final ClusterRequest request) {
		// A request of this generation only removes the markers
		if (request.generation == ClusterManager.currentGeneration) {
			// Markers go at once; the bitmaps are recycled on a separate thread, which then hands
			// busy on just like a full refresh.
			clearMarkers();
			new Thread("Recycler") {
				final Handler handler = new Handler();

				private void dispatchRequest(ClusterRequest pendingRequest) {
					refreshClusters(pendingRequest);
				}

				@Override
				public void run() {
					synchronized (pendingBitmaps) {
						for (Bitmap bitmap : pendingBitmaps) {
							bitmap.recycle();
						}
						pendingBitmaps.clear();
					}

					ClusterRequest pendingRequest;
					synchronized(busy) {
						pendingRequest = ClusterManager.this.pendingRequest;
						ClusterManager.this.pendingRequest = null;
						busy.set(pendingRequest != null);
					}

					if (pendingRequest != null) {
						handler.post(() -> dispatchRequest(pendingRequest));
					}
				}
			}.start();
			return;
		}

		Projection projection = request.map.getProjection();
		LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

		Collection<Cluster> clusters = new ArrayList<Cluster>();
		Point point = null;
		Double clusterCurrentLat = null, clusterCurrentLng = null;
		
		// The cursor is held until releaseCursor, on both the closed path and the normal path.
		LatLngCursor cursor = (LatLngCursor)request.loader.acquireCursor();
		if (cursor.isClosed()) {
			request.loader.releaseCursor();
			// Nothing to cluster: release busy, or go on with a queued request.
			ClusterRequest next;
			synchronized (busy) {
				next = pendingRequest;
				pendingRequest = null;
				busy.set(next != null);
			}
			if (next != null) {
				// Runs the queued request at once on this thread; the busy lock is reentrant if it
				// is still held here.
				refreshClusters(next);
			}
			return;
		}
		
		IndexRange indexRange = cursor.findRange(bounds.southwest.longitude, bounds.northeast.longitude);

		while (indexRange != null) {
			int start = indexRange.start;
			int end = indexRange.end;

			// start greater than end is a wrapped range: rows start to the last one are read
			// first, then indexRange.start becomes 0 so the next pass reads 0 to end and stops;
			// e.g. start 90, end 10, 100 rows gives 90 to 99, then 0 to 10.
			if (start <= end) {
				indexRange = null;
			}
			else {
				end = cursor.getCount() - 1;
				indexRange.start = 0;
			}

			for (int index = start; index <= end; ++index) {
				cursor.moveToPosition(index);

				// Ignore if location is null or outside the marker constraints
				Double mapLat = cursor.getLatitude();
				// When northeast latitude is below southwest, only latitudes strictly between the
				// two are dropped; otherwise anything outside southwest to northeast is.
				if (mapLat == null
					|| (bounds.northeast.latitude >= bounds.southwest.latitude 
						&& (mapLat > bounds.northeast.latitude || mapLat < bounds.southwest.latitude))
					|| (bounds.northeast.latitude < bounds.southwest.latitude 
						&& mapLat > bounds.northeast.latitude && mapLat < bounds.southwest.latitude)) {
					continue;
				}

				Double mapLng = cursor.getLongitude();
				if (mapLng == null) {
					continue;
				}

				// Convert lat/lng to screen coordinates. Coordinates for
				// objects at the exact same location do not change, so skip
				// if location is the same
				if (!mapLat.equals(clusterCurrentLat) 
					|| !mapLng.equals(clusterCurrentLng)) {
					point = projection.toScreenLocation(new LatLng(mapLat, mapLng));
					clusterCurrentLat = mapLat;
					clusterCurrentLng = mapLng;
				}

				boolean addToCluster = false;
				// First fit: the point joins the first cluster whose bounding-box centre is closer
				// than mergeDistance, otherwise it starts a new cluster.
				for (Cluster cluster : clusters) {
					double distance = PointMath.distance(
						cluster.getCenter(),
						new Point2D(point.x, point.y));

					if (distance < mergeDistance) {
						addToCluster = true;
						if (cluster.bounds.contains(point.x, point.y)) {
							// The cursor position is the id, and it is used below to move back to
							// the row.
							cluster.addItem(cursor.getPosition(), point.x, point.y);
						}
						else {
							cluster.addItem(cursor.getPosition(), point.x, point.y);
							// Adding a point outside the bounds moves the box centre, so clusters
							// that are now too close are folded in; this removes from clusters,
							// and the break right after keeps the outer loop from going on over
							// the changed list.
							mergeOverlapping(clusters, cluster);
						}
						break;
					}
				}

				if (!addToCluster) {
					clusters.add(new Cluster(
						cursor.getPosition(),
						point.x, point.y));
				}
			}
		}

		Map<Cluster, PositionedItem> positionedClusters =
			new HashMap<Cluster, PositionedItem>(clusters.size());
		for (Cluster cluster : clusters) {
			// The marker sits at the enclosing circle's centre, turned back into a LatLng below.
			Point2D markerCenter = cluster.getEnclosingCircle().getCenter();
			
			List<Integer> ids = cluster.getIds();
			// The middle id in insertion order picks the item whose preview is shown; with 5 ids
			// that is the third one.
			cursor.moveToPosition(ids.get(ids.size() / 2));
			
			LatLng center =
				projection.fromScreenLocation(
					new Point((int)markerCenter.x, (int)markerCenter.y));
			positionedClusters.put(
				cluster,
				new PositionedItem(center, cursor.getNodeObjectKey()));
		}
		// Every cursor read of this pass is done by here.
		request.loader.releaseCursor();
		
		// Enclosing circle fill colour must be set before the marker thread draws.
		switch (request.map.getMapType()) {
		case GoogleMap.MAP_TYPE_NONE:
		case GoogleMap.MAP_TYPE_NORMAL:
		case GoogleMap.MAP_TYPE_TERRAIN:
			fillPaint.setColor(Color.BLUE);
			fillPaint.setAlpha(50);
			break;
		default:
			fillPaint.setColor(Color.YELLOW);
			fillPaint.setAlpha(100);
			break;
		}

		// Old markers go before the worker starts, so the bitmaps it recycles are no longer shown.
		clearMarkers();
		new MarkerAdderThread(this, "Marker Adder", positionedClusters, request).start();
	}

	/**
	 * Folds the first other cluster closer than mergeDistance into cluster, then repeats from its
	 * moved centre; the break ends this iterator, because the recursive call has already changed
	 * the collection.
	 */
	private void mergeOverlapping(Collection<Cluster> clusters, Cluster cluster) {
		Point2D center = cluster.getCenter();
		Iterator<Cluster> itor = clusters.iterator();
		
		while (itor.hasNext()) {
			Cluster c = itor.next();
			double distance = PointMath.distance(c.getCenter(), center);
			
			if (distance < mergeDistance && c != cluster) {
				cluster.merge(c);
				itor.remove();
				mergeOverlapping(clusters, cluster);
				break;
			}
		}
	}

	/**
	 * After this, getClusterForMarker returns null for every marker removed here.
	 */
	void clearMarkers() {
		synchronized(markerClusters) {
			for (Marker marker : markerClusters.keySet()) {
				marker.remove();
			}
			markerClusters.clear();
		}
	}

	public void requestClusters(GoogleMap map, ItemSet itemSet, CursorHolder loader, int generation) {
		// A request missing its map, item set or loader is dropped without touching busy.
		if (map == null || itemSet == null || loader == null) {
			return;
		}
		synchronized (busy) {
			// While a refresh runs only the newest request is kept; an earlier queued one is
			// replaced.
			if (busy.get()) {
				pendingRequest = new ClusterRequest(map, itemSet, loader, generation);
			}
			else {
				pendingRequest = null;
				busy.set(true);
				// Starts at once on the caller's thread while the busy lock is still held.
				refreshClusters(new ClusterRequest(map, itemSet, loader, generation));
			}
		}
	}

	/**
	 * Returns null for a marker that is not among the markers currently recorded.
	 */
	Cluster getClusterForMarker(Marker marker) {
		synchronized(markerClusters) {
			return markerClusters.get(marker);
		}
	}
}
