package app.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.database.cursor.CursorHolder;
import app.database.cursor.MediaCursor;
import eu.brisario.photomap.R;
import items.ItemSet;
import loading.LoadCallback;
import sorting.LatLngCursor;

/**
 * Pixel clustering on the stand-in map: three items a few pixels apart make one marker, one
 * about 100 pixels away its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClusterManagerTest {
    private GoogleMap map;
    private ClusterManager manager;
    private Marker tapped;

    @Test
    public void groupsNearbyItemsAndKeepsAFarOneApart() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getMapAsync(ready -> map = ready);
        shadowOf(Looper.getMainLooper()).idle();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.137, 11.575), 12));
        map.setOnMarkerClickListener(marker -> {
            tapped = marker;
            return true;
        });

        // rows in longitude order, as LatLngCursor searches them
        final MatrixCursor rows = new MatrixCursor(new String[] {"node_id", "object_id", "latitude", "longitude"});
        final double[][] places = {{48.137, 11.575}, {48.138, 11.576}, {48.136, 11.577}, {48.137, 11.61}};
        for (int i = 0; i < places.length; i++) {
            rows.addRow(new Object[] {new byte[] {1}, new byte[] {(byte) i}, places[i][0], places[i][1]});
        }
        final Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        final ItemSet index = (ItemSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ItemSet.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("loadPreviewAsync")) {
                        ((LoadCallback) args[1]).onLoaded(args[0], thumbnail, true);
                    }
                    return null;
                });
        manager = new ClusterManager(activity,
                (NinePatchDrawable) activity.getDrawable(R.drawable.marker_frame), thumbnail, 60);

        final CursorHolder cursor = new CursorHolder(new LatLngCursor(new MediaCursor(rows)));
        manager.requestClusters(map, index, cursor, ClusterManager.initialGeneration);

        final Cluster near = clusterAt(fragment.getView(), places[0]);
        final Cluster far = clusterAt(fragment.getView(), places[3]);
        assertEquals(3, near.getSize());
        assertEquals(1, far.getSize());
        assertNotSame(near, far);
        cursor.closeCursor();
    }

    /** Taps just above the place until a marker is there (the markers come from another thread). */
    private Cluster clusterAt(final View view, final double[] place) throws InterruptedException {
        final Point p = map.getProjection().toScreenLocation(new LatLng(place[0], place[1]));
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            tapped = null;
            final long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
            if (tapped != null) {
                return manager.getClusterForMarker(tapped);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no marker at " + place[0] + ", " + place[1]);
    }
}
