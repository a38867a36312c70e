/*
 * Groups cursor rows with coordinates into screen clusters for the current projection and builds a
 * marker bitmap for each. update runs at most one clustering pass at a time; while one is active,
 * the newest request waits in pending and is started on a new thread when the pass ends, so
 * projections in between are dropped. clusterProjected projects each row by its bearing from the
 * device location, groups nearby points, picks a middle row per cluster and releases the cursor. A
 * separate thread then draws icons and distance labels in createMarker and hands the list to the
 * view.
 */
package eu.brisario.photomap.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;

import app.database.cursor.CursorHolder;
import app.database.cursor.MediaCursor;
import app.database.ObjectDatabase;
import geo.GeoPoint2;
import geometry.Point2D;
import geometry.PointMath;
import app.image.BitmapUtils;
import cluster.ClusterItem;
import sorting.LatLngCursor;
import app.util.Charsets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClusterLayer {

    final ARClusterView view;
    final ObjectDatabase source;
    final CursorHolder dataSource;
    final boolean metric;
    private final Bitmap placeholder;
    /**
     * True while a clustering pass or its marker thread is active; update and the marker thread
     * read and change it together with pending under this object's lock.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final NinePatchDrawable frame;
    private final int iconSize;
    /**
     * Screen centres closer than this join one cluster; at density 2 it is iconSize + 29 - 20,
     * e.g. 225 for a 216 icon.
     */
    private final int clusterRadius;
    private final int topPad;
    private final int sidePad;
    private final int bottomPad;
    private final int rightPad;
    private final int strokePad;
    private final int offsetY;
    private final Paint countTextPaint;
    private final Paint countBadgePaint;
    private final Paint labelTextPaint;
    private final Paint labelBackgroundPaint;
    /**
     * Newest request received while busy; each update overwrites it, so only the latest one is
     * run.
     */
    private ClusterJob pending = null;

    ClusterLayer(ARClusterView view, ObjectDatabase source, CursorHolder dataSource,
                 NinePatchDrawable frame, Bitmap placeholder, int iconSize, boolean metric) {
        this.view = view;
        this.source = source;
        this.dataSource = dataSource;
        this.frame = frame;
        this.placeholder = BitmapUtils.scaleBitmap(placeholder, iconSize, iconSize);
        this.iconSize = iconSize;
        this.metric = metric;

        final float scale = view.getContext().getResources().getDisplayMetrics().density;
        // Padding around the preview inside the balloon frame, in pixels from the density; at
        // density 2 the top and sides are 7 and the bottom, which holds the room under the
        // picture, is 29.
        this.topPad = (int) (2 * scale + 0.5f) + 3;
        this.sidePad = this.topPad;
        this.bottomPad = (int) (2 * scale + 0.5f) + 23 + 2;
        this.rightPad = this.sidePad;
        this.strokePad = (int) (3 * scale + 0.5f);
        this.offsetY = (int) (1 * scale + 0.5f);
        this.clusterRadius = this.iconSize + this.bottomPad - (int) (10 * scale + 0.5f);
        countTextPaint = new Paint();
        countTextPaint.setColor(Color.WHITE);
        countTextPaint.setAntiAlias(true);
        countTextPaint.setTextSize((int) (16 * scale + 0.5f));
        countTextPaint.setTextAlign(Paint.Align.CENTER);
        countTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        countBadgePaint = new Paint();
        countBadgePaint.setColor(Color.argb(187, 153, 0, 0));
        countBadgePaint.setAntiAlias(true);
        countBadgePaint.setStyle(Paint.Style.FILL);
        labelTextPaint = new Paint();
        labelTextPaint.setColor(Color.WHITE);
        labelTextPaint.setAntiAlias(true);
        labelTextPaint.setTextSize((int) (16 * scale + 0.5f));
        labelTextPaint.setTextAlign(Paint.Align.CENTER);
        labelTextPaint.setTypeface(Typeface.DEFAULT);
        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setColor(Color.argb(187, 0, 0, 187));
        labelBackgroundPaint.setAntiAlias(true);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    private void clusterProjected(final ClusterJob job) {
        Projection2 p = job.getProjection();

        // Early returns end the run, so busy is cleared: the next update starts a new one.
        if (p.getLocation() == null) {
            busy.set(false);
            return;
        }

        // The cursor stays acquired until one of the releaseCursor calls below, and every return
        // path after this point releases it.
        LatLngCursor data = (LatLngCursor) dataSource.acquireCursor();

        if (data.isClosed() || data.getCount() == 0) {
            dataSource.releaseCursor();
            busy.set(false);
            return;
        }

        Collection clusters = new ArrayList();
        Double previousLatitude = null;
        Double previousLongitude = null;
        int viewX = 0;
        Location loc = new Location("object");
        // Every point uses this one vertical position, so only the horizontal position depends on
        // the row.
        int viewY = Math.round(p.getVerticalPosition(job.getHeight()));

        // Rewinds so moveToNext starts at the first row, whatever position an earlier pass left.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            final Double lat = data.getLatitude();
            if (lat == null) {
                continue;
            }
            final Double lng = data.getLongitude();
            if (lng == null) {
                continue;
            }
            // If exactly the same point, skip calculation.
            if (!lat.equals(previousLatitude) || !lng.equals(previousLongitude)) {
                loc.setLatitude(lat);
                loc.setLongitude(lng);
                // The bearing from the device to the photo sets the horizontal position; only
                // consecutive rows with equal coordinates reuse it.
                viewX = Math.round(p.getHorizontalPosition(job.getWidth(), p.getLocation().bearingTo(loc)));
                previousLatitude = lat;
                previousLongitude = lng;
            }
            // If outside view, skip point.
            if (viewX < -iconSize / 2 || viewX >= job.getWidth() + iconSize / 2) {
                continue;
            }
            if (viewY < -iconSize / 2 || viewY >= job.getHeight() + iconSize / 2) {
                continue;
            }

            final GeoPoint2 myLocation = new GeoPoint2(p.getLocation().getLatitude(), p.getLocation().getLongitude());

            boolean added = false;

            // A point joins the first cluster whose centre is within clusterRadius; the stored
            // distance is from the device to the photo, in the unit chosen by metric.
            for (Iterator it = clusters.iterator(); it.hasNext(); ) {
                Cluster cluster = (Cluster) it.next();
                final double distance = PointMath.distance(cluster.getCenter(), new Point2D(viewX, viewY));
                if (distance < clusterRadius) {
                    final double minDistance = metric ? GeoPoint2.distance(myLocation, new GeoPoint2(lat, lng)) : GeoPoint2.distanceMiles(myLocation, new GeoPoint2(lat, lng));
                    if (cluster.getBounds().contains(viewX, viewY)) {
                        cluster.addPoint(data.getPosition(), viewX, viewY, minDistance);
                        added = true;
                    } else {
                        // Outside the cluster's bounds the cluster grows and its centre can move,
                        // so mergeCluster absorbs any other cluster now in range; the break right
                        // after keeps this iterator from being used on the changed collection.
                        cluster.addPoint(data.getPosition(), viewX, viewY, minDistance);
                        mergeCluster(clusters, cluster);
                        added = true;
                    }
                    break;
                }
            }
            // No cluster in range, so the point starts its own.
            if (!added) {
                final double minDistance = metric ? GeoPoint2.distance(myLocation, new GeoPoint2(lat, lng)) : GeoPoint2.distanceMiles(myLocation, new GeoPoint2(lat, lng));
                clusters.add(new Cluster(data.getPosition(), viewX, viewY, minDistance));
            }
        }
        Map<Cluster, ClusterItem> clusterItems = new HashMap<>(clusters.size());
        for (Iterator it = clusters.iterator(); it.hasNext(); ) {
            Cluster cluster = (Cluster) it.next();
            List ids = cluster.getItems();
            // The row at the middle index of the stored cursor positions represents the cluster,
            // e.g. index 2 of 5; its key is read now because the cursor is released before the
            // marker thread runs.
            data.moveToPosition((Integer) ids.get(ids.size() / 2));
            ClusterItem item = data.getNodeObjectKey();
            clusterItems.put(cluster, item);
        }
        dataSource.releaseCursor();
        // Previews are drawn off the calling thread, and the markers reach the view only after all
        // of them are built.
        new Thread("Marker Adder") {
            final CountDownLatch latch = new CountDownLatch(clusterItems.size());

            @Override
            public void run() {
                List<ClusterMarker> markers = new ArrayList<>();
                for (Iterator<Map.Entry<Cluster, ClusterItem>> it = clusterItems.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Cluster, ClusterItem> clusterItem = it.next();
                    markers.add(createMarker(source, clusterItem.getKey(), clusterItem.getValue()));
                    latch.countDown();
                }
                try {
                    this.latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                view.setClusters(markers);
                ClusterJob job;
                // Taking pending and setting busy in one step under the lock means an update
                // either sees busy and queues, or sees it cleared and runs itself; busy stays true
                // when a queued job is started here.
                synchronized (busy) {
                    job = pending;
                    pending = null;
                    busy.set(job != null);
                }
                if (job != null) {
                    new Thread("ARClustering") {
                        @Override
                        public void run() {
                            clusterProjected(job);
                        }
                    }.start();
                }
            }
        }.start();
    }

    /**
     * Builds the icon: the preview, or the placeholder when there is none, scaled to fit an
     * iconSize square at its aspect ratio and set in the nine-patch frame. E.g. a 400x300 preview
     * with iconSize 216 uses ratio 0.54, becomes 216x162 and gives a 230x198 icon at density 2.
     * The label is a second bitmap with one or two distance lines.
     */
    private ClusterMarker createMarker(ObjectDatabase source, Cluster cluster, ClusterItem item) {
        Bitmap preview = source.getPreview(item);
        if (preview == null) {
            preview = placeholder;
        }

        int previewWidth = preview.getWidth();
        int previewHeight = preview.getHeight();
        double resizeRatio = Math.min(iconSize / (double) previewWidth,
                iconSize / (double) previewHeight);
        int resizedWidth = (int) (previewWidth * resizeRatio);
        int resizedHeight = (int) (previewHeight * resizeRatio);

        int iconWidth = sidePad + resizedWidth + rightPad;
        int iconHeight = topPad + resizedHeight + bottomPad;
        Rect rect = new Rect(0, 0, iconWidth, iconHeight);
        Bitmap viewMarker = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewMarker);
        frame.setBounds(rect);
        frame.draw(canvas);
        canvas.drawBitmap(preview, null, new Rect(rect.left + sidePad, rect.top + topPad,
                rect.left + sidePad + resizedWidth, rect.top + topPad + resizedHeight), null);

        // Single-photo clusters get no count badge; the badge sits on the lower edge of the
        // picture.
        if (cluster.getCount() > 1) {
            String countText = Integer.toString(cluster.getCount());
            Rect textRect = new Rect();
            countTextPaint.getTextBounds(countText, 0, countText.length(), textRect);

            canvas.drawRoundRect(new RectF(rect.centerX() - textRect.centerX() - 4,
                            rect.top + topPad + resizedHeight - textRect.height() - strokePad * 2 + offsetY,
                            rect.centerX() + textRect.centerX() + 4, rect.top + topPad + resizedHeight + offsetY),
                    4f, 4f, countBadgePaint);
            canvas.drawText(countText, rect.centerX(), rect.bottom - bottomPad - strokePad + offsetY, countTextPaint);
        }

        String distanceMin;
        String distanceMax;
        if (metric) {
            distanceMin = Charsets.formatMeters(cluster.minDistance);
            distanceMax = Charsets.formatMeters(cluster.maxDistance);
        } else {
            distanceMin = Charsets.formatMiles(cluster.minDistance);
            distanceMax = Charsets.formatMiles(cluster.maxDistance);
        }
        // One line when both ends format the same, as for a single photo.
        int lines = distanceMin.equals(distanceMax) ? 1 : 2;

        Rect textRectMin = new Rect();
        labelTextPaint.getTextBounds(distanceMin, 0, distanceMin.length(), textRectMin);
        Rect textRectMax = new Rect();
        labelTextPaint.getTextBounds(distanceMax, 0, distanceMax.length(), textRectMax);

        int labelWidth = sidePad * 2 + Math.max(textRectMin.width(), textRectMax.width());
        int labelHeight = (int) (sidePad * 2 + lines * labelTextPaint.getTextSize());
        Bitmap viewLabel = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
        Canvas labelCanvas = new Canvas(viewLabel);
        labelCanvas.drawRoundRect(new RectF(0, 0, labelCanvas.getWidth(), labelCanvas.getHeight()),
                4f, 4f, labelBackgroundPaint);
        // The minimum goes on the bottom line, and the maximum, when shown, on the line above it.
        labelCanvas.drawText(distanceMin, labelCanvas.getWidth() / 2.0f,
                labelCanvas.getHeight() - labelTextPaint.descent(), labelTextPaint);
        if (lines == 2) {
            labelCanvas.drawText(distanceMax, labelCanvas.getWidth() / 2.0f,
                    labelCanvas.getHeight() / 2.0f - labelTextPaint.descent(), labelTextPaint);
        }
        return new ClusterMarker(viewMarker, cluster, viewLabel);
    }

    /**
     * Finds a cluster other than toTest whose centre is within clusterRadius of toTest's centre,
     * folds it in and removes it. It then searches again from the new centre, since the centre can
     * move after each merge, and ends when no other cluster is in range. The break stops the old
     * iterator once the recursive call has changed the collection.
     */
    private void mergeCluster(Collection clusters, Cluster toTest) {
        Point2D xy = toTest.getCenter();
        for (Iterator it = clusters.iterator(); it.hasNext(); ) {
            Cluster cluster = (Cluster) it.next();
            double distance = PointMath.distance(cluster.getCenter(), xy);
            if (distance < clusterRadius && cluster != toTest) {
                toTest.mergeFrom(cluster);
                it.remove();
                mergeCluster(clusters, toTest);
                break;
            }
        }
    }

    /**
     * When idle, marks busy and runs the clustering pass on the calling thread, still holding the
     * lock; the marker thread is started from that pass.
     */
    public void update(Projection2 p, int viewWidth, int viewHeight) {
        synchronized (busy) {
            if (busy.get()) {
                pending = new ClusterJob(p, viewWidth, viewHeight);
            } else {
                pending = null;
                busy.set(true);
                clusterProjected(new ClusterJob(p, viewWidth, viewHeight));
            }
        }
    }

    /**
     * Looks up the item key for each stored cursor position, acquiring and releasing the cursor
     * for every one; if the cursor is found closed, the keys collected so far are returned.
     */
    List readClusterItems(Cluster c) {
        List clusterItems = new ArrayList(c.getCount());
        List pos = c.getItems();
        for (Integer p : (List<Integer>) pos) {
            MediaCursor item = dataSource.acquireCursor();
            if (item.isClosed()) {
                dataSource.releaseCursor();
                return clusterItems;
            }
            item.moveToPosition(p);
            clusterItems.add(item.getNodeObjectKey());
            dataSource.releaseCursor();
        }
        return clusterItems;
    }
}
