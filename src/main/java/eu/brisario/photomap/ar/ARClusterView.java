/*
 * Draws photo clusters over an AR scene and turns taps on them into photo selections. attachLayer
 * creates the ClusterLayer that does the clustering. setProjection passes each new projection to
 * that layer, together with the canvas size from the last draw. The layer later hands finished
 * markers back through setClusters from a worker thread. onDraw paints the current marker list
 * rotated by the display roll, and onTouchEvent hit-tests the same list and reports the cursor
 * rows of a tapped cluster to the listener.
 */
package eu.brisario.photomap.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.database.cursor.CursorHolder;
import app.database.ObjectDatabase;
import geometry.EnclosingCircle;
import geometry.Point2D;
import app.ui.SettingsPrefs;

import eu.brisario.photomap.R;

import java.util.ArrayList;
import java.util.List;

public class ARClusterView extends View {

    private final Paint circlePaint = new Paint();
    private volatile Projection2 projection = null;
    private volatile ClusterLayer clusterLayer = null;
    /**
     * Replaced as a whole by setClusters, which the clustering worker thread calls; volatile so
     * onDraw and onTouchEvent see the newest list.
     */
    private volatile List clusters = new ArrayList(0);
    /**
     * Canvas size recorded by the last onDraw and forwarded by setProjection; both stay 0 until
     * the first draw.
     */
    private volatile int viewWidth = 0;
    private volatile int viewHeight = 0;
    private PhotoSelectionListener listener;

    public ARClusterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.RED);
        circlePaint.setAlpha(50);
    }

    void attachLayer(ObjectDatabase source, CursorHolder dataSource, PhotoSelectionListener listener) {
        this.listener = listener;
        // The icon box is a fifth of the shorter screen side, e.g. 1080x2340 pixels gives 216; the
        // unit flag passed last is true unless miles are chosen in the settings.
        int imageSize = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels) / 5;

        Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.balloon);
        this.clusterLayer = new ClusterLayer(this, source, dataSource, new NinePatchDrawable(getResources(),
                new NinePatch(frame, frame.getNinePatchChunk(), null)),
                BitmapFactory.decodeResource(getResources(), R.drawable.photomap), imageSize,
                !SettingsPrefs.isMiles(PreferenceManager.getDefaultSharedPreferences(getContext())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (projection == null) {
            return;
        }

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        float viewY = projection.getVerticalPosition(viewHeight);
        canvas.rotate(projection.getDisplayRoll(), viewWidth / 2.0f, viewY);
        // Read once into a local so both passes use the same list even if setClusters swaps it
        // during the draw.
        List clusters = this.clusters;
        // All translucent circles are painted before any bitmap, so no circle covers another
        // cluster's icon.
        for (ClusterMarker marker : (List<ClusterMarker>) clusters) {
            EnclosingCircle circle = marker.cluster.getCircle();
            Point2D c = circle.getCenter();
            canvas.drawCircle(c.x, c.y, circle.getRadius(), circlePaint);
        }
        for (ClusterMarker marker : (List<ClusterMarker>) clusters) {
            Point2D c = marker.cluster.getCircle().getCenter();
            // The icon's bottom centre sits on the cluster centre, and the label goes 5 pixels
            // above the icon.
            canvas.drawBitmap(marker.icon, c.x - 0.5f * marker.icon.getWidth(),
                    c.y - 1.0f * marker.icon.getHeight(), null);
            canvas.drawBitmap(marker.label, c.x - 0.5f * marker.label.getWidth(),
                    c.y - 5 - 1.0f * (marker.icon.getHeight() + marker.label.getHeight()), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down event is what makes the view receive the matching up event.
                return true;
            case MotionEvent.ACTION_UP:
                // The icon rectangle matches where onDraw placed the bitmap; a tap inside it or
                // inside the cluster's point bounds counts, and every matching marker reports, so
                // overlapping markers can give several callbacks.
                for (ClusterMarker marker : (List<ClusterMarker>) clusters) {
                    Point2D c = marker.cluster.getCircle().getCenter();
                    Rect iconRect = new Rect(Math.round(c.x - marker.icon.getWidth() / 2.0f), Math.round(c.y - marker.icon.getHeight()),
                            Math.round(c.x + marker.icon.getWidth() / 2.0f), Math.round(c.y));
                    if (iconRect.contains(Math.round(event.getX()), Math.round(event.getY())) || marker.cluster.getBounds().contains(Math.round(event.getX()), Math.round(event.getY()))) {
                        List items = clusterLayer.readClusterItems(marker.cluster);
                        listener.onPhotosSelected(items);
                        performClick();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    void setClusters(List<ClusterMarker> clusters) {
        this.clusters = clusters;
        // postInvalidate rather than invalidate, because this is called from the marker worker
        // thread.
        this.postInvalidate();
    }

    void setProjection(Projection2 projection) {
        this.projection = projection;
        if (clusterLayer != null) {
            clusterLayer.update(projection, viewWidth, viewHeight);
        }
    }
}
