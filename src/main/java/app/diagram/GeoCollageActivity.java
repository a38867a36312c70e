/*
 * Builds an interactive photo collage from a template of cells placed as fractions of the collage
 * size: gallery cells page through the passed photo URIs, text cells become labels, and map cells
 * host a Google map. initViews runs first; once the collage container has been laid out,
 * buildLayout picks a template, sizes the collage and builds the views. Map content is prepared on
 * a MapAreaInitializer thread that posts its results back through a Handler. Every deferred step
 * compares its request number with requestCounter and drops its work once a newer layout exists.
 * Saving draws all cells into one bitmap, waits for the asynchronous map snapshot and writes a
 * JPEG.
 */
package app.diagram;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.brisario.android.commons.gallery.GalleryCallback;
import eu.brisario.android.commons.gallery.GalleryView;

import geo.GeoPoint2;
import app.image.UriImageSource;
import app.maps.TileSource;
import app.metadata.ExifUtils;
import res.ColorRes;
import res.IdRes;
import res.MenuRes;
import res.StringRes;
import app.util.StorageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply the templates of a category and the popup menu; the gallery views report back
 * to this activity through the GalleryCallback methods.
 */
public abstract class GeoCollageActivity extends AppCompatActivity implements GalleryCallback {
    /**
     * Every map container gets this one id, and addMapFragment and removeMapFragment locate the
     * map fragment through it.
     */
    private static final int mapFragmentId = IdRes.mapContainer;

    /**
     * Static, so all instances share one generator for random template picks.
     */
    private static final Random random = new Random();
    private final boolean randomized;
    private final int layoutId;
    /**
     * URIs read from the intent's "uris" extra in initViews; buildLayout passes them to the
     * galleries and templatesForSet compares their count with each template's gallery cells.
     */
    private ArrayList photoUris;
    /**
     * Pixel size of the built collage, set by buildLayout; cell positions and the saved bitmap are
     * derived from it and collageHeight.
     */
    private int collageWidth;
    private int collageHeight;
    protected TileOverlay tileOverlay = null;
    /**
     * Set only when a map callback applies its settings, and cleared by rebuild, so
     * snapshotCollage can tell whether the current map is ready.
     */
    private GoogleMap map = null;
    /**
     * Attribution label laid over a map cell; setTileOverlay writes its text and drawCell draws it
     * into the saved image.
     */
    private OverlayEntry mapLabel = null;
    private MediaEntry layout = null;
    /**
     * One entry per built cell view, in build order: galleries and labels first, then map cells.
     */
    private final List entries = new ArrayList();
    private List markers = new ArrayList();
    private Polyline track = null;
    /**
     * Handshake between snapshotCollage and the map snapshot callback: the first to finish sets
     * it, the second saves the collage and clears it.
     */
    private final AtomicBoolean capturing = new AtomicBoolean(false);
    private boolean mapFragmentAdded = false;
    /**
     * Incremented for each built layout; threads and callbacks keep the value current when they
     * started and skip their work once it has changed.
     */
    private AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Returns Layout objects for a template category; templatesForSet drops those needing more
     * photos than were passed.
     */
    protected abstract List getTemplates(int templateCategory);

    /**
     * randomized chooses a random first template instead of the first one; layoutId is the content
     * view set in initViews.
     */
    public GeoCollageActivity(boolean randomized, int layoutId) {
        this.randomized = randomized;
        this.layoutId = layoutId;
    }

    /**
     * Saves a Bitmap object to a JPEG file
     *
     * @param file  The file into which the Bitmap shall be written
     * @param image The Bitmap object
     */
    private void saveJpeg(File file, Bitmap image) {
        // Locks on the activity, so two saves through this method cannot write or toast at the
        // same time.
        synchronized (this) {
            try (OutputStream fileOutput =
                         new BufferedOutputStream(new FileOutputStream(file))) {
                // JPEG quality 90 on the 0 to 100 scale.
                image.compress(Bitmap.CompressFormat.JPEG, 90, fileOutput);
            } catch (Exception ex) {
                // On any failure the message is shown and the method returns before the success
                // toast and the media scan.
                Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, StringRes.imageSaved, Toast.LENGTH_LONG).show();
            // The media scan makes the new file known to the media store, so other apps listing
            // images see it.
            MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, null);
        }
    }

    private void rebuild(Layout template) {
        // The old map fragment is removed and the map reference dropped, so snapshotCollage
        // reports the map as not ready until the new map has applied its settings.
        removeMapFragment();
        if (this.map != null) {
            this.map.clear();
            this.map = null;
        }
        ViewGroup collage = this.findViewById(IdRes.collage);
        collage.removeAllViews();
        // buildLayout increments requestCounter, so anything still pending for the old layout ends
        // without effect; the menu is then rebuilt for the new layout.
        buildLayout(template);
        invalidateOptionsMenu();
    }

    private void buildLayout(Layout template) {
        // Incrementing before any view is built means every thread or callback started for an
        // earlier layout now sees a different request id.
        this.requestCounter.incrementAndGet();
        Uri[] uris = (Uri[]) photoUris.toArray(new Uri[0]);
        this.layout = new MediaEntry(template.getScale(), Color.WHITE, uris);
        ViewGroup collage = this.findViewById(IdRes.collage);
        this.collageWidth = collage.getWidth();
        // Height follows from the width and the template weight, width over height; for width 1080
        // and weight 1.5 the height is 720.
        this.collageHeight = (int) Math.
                round(this.collageWidth / this.layout.getWeight());
        // If that height exceeds the container, the height is capped and the width recomputed: a
        // container 600 high gives 600 by 900 for weight 1.5.
        if (this.collageHeight > collage.getHeight()) {
            this.collageHeight = collage.getHeight();
            this.collageWidth = (int) Math.
                    round(this.collageHeight * this.layout.getWeight());
        }
        // Gallery cells are numbered 0, 1, 2 in template order and all other cells get -1; the map
        // keys then hold every cell, which buildCollage and hasMapCell iterate.
        int galleryIndex = 0;
        for (Placement cell : (List<Placement>) template.getItems()) {
            if (cell.getContent().getType() == 1) {
                this.layout.putGalleryIndex(cell, galleryIndex++);
            } else {
                this.layout.putGalleryIndex(cell, -1);
            }
        }
        // The collage gets its exact computed size and is centered, leaving empty space on the
        // axis it does not fill.
        View view = buildCollage(this.layout, this.collageWidth, this.collageHeight);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                this.collageWidth, this.collageHeight);
        ((FrameLayout.LayoutParams)
                params).gravity = Gravity.CENTER;
        collage.addView(view, params);
    }

    /**
     * Normal, terrain and types 5 and 6 get a purple line, every other type a cyan one, both 6
     * wide with the caller's alpha; run passes 150.
     */
    private void styleTrack(PolylineOptions trackOpts, int mapType, int alpha) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
            case GoogleMap.MAP_TYPE_TERRAIN:
            case 5:
            case 6:
                int color = Color.argb(alpha, 200, 0, 255);
                trackOpts.color(color).width(6);
                break;
            default:
                color = Color.argb(alpha, 0, 255, 255);
                trackOpts.color(color).width(6);
                break;
        }
    }

    /**
     * Cell coordinates are fractions of the collage: width 1000 and a cell with left 0.25 and
     * width 0.5 give a left margin of 250 and a width of 500.
     */
    private RelativeLayout.LayoutParams cellParams(int width, int height, Placement cell) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                scale(width, cell.width()), scale(height, cell.height()));
        params.leftMargin = scale(width, cell.left());
        params.topMargin = scale(height, cell.top());
        return params;
    }

    /**
     * Clears entries, adds gallery and text views first and map cells second, and returns the
     * RelativeLayout that buildLayout places into the screen.
     */
    private View buildCollage(MediaEntry layout, int width, int height) {
        entries.clear();
        RelativeLayout collage = new RelativeLayout(this);
        collage.setBackgroundColor(layout.getBackgroundColor());
        int length = layout.getUris().length;
        // The indices 0 to n-1 are shuffled so that each gallery starts at a different photo;
        // templatesForSet keeps the number of gallery cells at or below n, so indices.get never
        // runs past the list.
        List indices = new ArrayList(length);
        for (int m = 0; m < length; ++m) {
            indices.add(m);
        }
        // The galleries start at the photos in random order
        Collections.shuffle(indices);
        int galleryIndex = 0;
        // Collects the starting photo URI of each gallery; the map thread reads their EXIF
        // locations to place markers.
        List track = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) layout.getGalleryIndexes().entrySet()) {
            Placement cell = (Placement) entry.getKey();
            switch (cell.getContent().getType()) {
                case 1:
                    // Each gallery gets the full URI list, so it can page through all photos, and
                    // opens at the shuffled position pos.
                    GalleryView gallery = new GalleryView(this, 2);
                    // Registers this activity for the gallery callbacks; onSizeChanged then
                    // refreshes the map markers for the photos on show.
                    gallery.addListener(this);
                    RelativeLayout.LayoutParams params = cellParams(width, height, cell);
                    collage.addView(gallery, params);
                    int pos = (Integer) indices.get(galleryIndex);
                    gallery.setMedia(new UriImageSource(
                            layout.getUris()), pos);
                    entries.add(new OverlayEntry(cell, gallery));
                    track.add(layout.getUris()[pos]);
                    galleryIndex++;
                    continue;
                case 2:
                    // For type 2 cells the content is a TextStyle that supplies every visual
                    // property of the label.
                    TextStyle style = (TextStyle) cell.getContent();
                    TextView label = new TextView(this);
                    label.setTextColor(style.getTextColor());
                    label.setBackgroundColor(style.getBackgroundColor());
                    label.setGravity(style.getGravity());
                    label.setTypeface(style.getTypeface());
                    label.setText(style.getText());
                    label.setTextSize(style.getTextSize());
                    params = cellParams(width, height, cell);
                    collage.addView(label, params);
                    entries.add(new OverlayEntry(cell, label));
                    continue;
            }
        }
        // Map areas come last, when the photos shown in the galleries are known
        for (Map.Entry entry : (Set<Map.Entry>) layout.getGalleryIndexes().entrySet()) {
            Placement cell = (Placement) entry.getKey();
            // Only type 0 cells hold a map, and their content is the MapCell that holds
            // the track locations.
            if (cell.getContent().getType() != 0)
                continue;
            // The FrameLayout carries the fixed map id so addMapFragment can put the map fragment
            // into it.
            View container = new FrameLayout(this);
            container.setId(mapFragmentId);
            RelativeLayout.LayoutParams params = cellParams(
                    width, height, cell);
            collage.addView(container, params);
            // The fragment transaction is only committed here; the map itself becomes available
            // later through getMapAsync.
            SupportMapFragment fragment = addMapFragment();
            entries.add(new OverlayEntry(cell, fragment));
            // The thread gets the current request id, the gallery start photos and the pixel size
            // of the cell, which it needs to fit the camera bounds.
            new MapAreaInitializer(new Handler(), this.requestCounter.get(), fragment,
                    track, params.width, params.height,
                    (MapCell) cell.getContent()).start();
            // The attribution label spans the same rectangle as the map, with white 10 sp text
            // aligned to the top right and a black shadow.
            TextStyle style = new TextStyle(
                    "", Color.WHITE, 10.0F,
                    null, 0, Gravity.TOP | Gravity.RIGHT);
            Placement placement = new Placement(style,
                    cell.left(), cell.top(), cell.width(), cell.height());
            TextView label = new TextView(this);
            label.setTextColor(style.getTextColor());
            label.setLinkTextColor(style.getTextColor());
            label.setTextSize(style.getTextSize());
            label.setShadowLayer(10, 0, 0, Color.BLACK);
            label.setGravity(style.getGravity());
            params = cellParams(width, height, placement);
            collage.addView(label, params);
            // mapLabel holds only the label of the last map cell built.
            this.mapLabel = new OverlayEntry(placement, label);
        }
        return collage;
    }

    /**
     * Does nothing unless a fragment was added; the flag is cleared only when the fragment is
     * found and removed.
     */
    private void removeMapFragment() {
        if (this.mapFragmentAdded) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SupportMapFragment fragment = (SupportMapFragment)
                    fragmentManager.findFragmentById(mapFragmentId);
            if (fragment != null) {
                fragmentManager.beginTransaction().
                        remove(fragment).commit();
                this.mapFragmentAdded = false;
            }
        }
    }

    /**
     * Rounds to the nearest pixel: scale(1080, 0.333) computes 359.64 and returns 360.
     */
    private static int scale(int dimension, double factor) {
        return (int) Math.round(factor * dimension);
    }

    private void showPopup(View v) {
        PopupMenu popup = createPopupMenu(v);
        popup.show();
    }

    // Entry points of this package's listener classes (MenuButtonClickListener, ShuffleClickListener, ...)
    static void showPopupMenu(GeoCollageActivity a, View v) { a.showPopup(v); }

    /**
     * Picks a template uniformly from layouts, which must not be empty, and rebuilds the collage
     * with it.
     */
    static void rebuildRandomStatic(GeoCollageActivity a, List layouts, View v) {
        a.rebuild((Layout) layouts.get(random.nextInt(layouts.size())));
    }

    static void openTemplate(GeoCollageActivity a, Layout layout, View v) { a.rebuild(layout); }

    static void shareFile(GeoCollageActivity a, File image) { a.shareImage(image); }

    static void drawCellStatic(GeoCollageActivity a, OverlayEntry entry, Canvas canvas, Bitmap collage,
                               FileConsumer consumer, Bitmap snapshot) {
        a.drawCell(entry, canvas, collage, consumer, snapshot);
    }

    protected abstract PopupMenu createPopupMenu(View v);

    @Override
    public void onUpdate() {
    }

    /**
     * Pairs a template cell with its view: a GalleryView, a TextView, or the SupportMapFragment
     * for a map cell.
     */
    static class OverlayEntry {
        final Placement cell;
        final Object view;

        OverlayEntry(Placement cell, Object view) {
            this.cell = cell;
            this.view = view;
        }
    }

    /**
     * Sends the file through an ACTION_SEND chooser whose title is the shareVia string.
     */
    private void shareImage(File image) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        Uri uri = Uri.fromFile(image);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, getResources().
                getString(StringRes.shareVia)));
    }

    /**
     * Draws the map snapshot at the cell's pixel position, draws the map label over it, then takes
     * part in the save handshake with snapshotCollage.
     */
    private void drawCell(OverlayEntry entry, Canvas canvas,
                          Bitmap collage, FileConsumer consumer, Bitmap bitmap) {
        Placement cell = entry.cell;
        int x = scale(this.collageWidth, cell.left());
        int y = scale(this.collageHeight, cell.top());
        canvas.drawBitmap(bitmap, x, y, null);
        TextView label = (TextView) this.mapLabel.view;
        Bitmap labelBitmap = Bitmap.createBitmap(
                label.getWidth(), label.getHeight(),
                Bitmap.Config.ARGB_8888);
        if (labelBitmap == null)
            return;
        label.draw(new Canvas(labelBitmap));
        Placement labelCell = this.mapLabel.cell;
        x = scale(this.collageWidth, labelCell.left());
        y = scale(this.collageHeight, labelCell.top());
        canvas.drawBitmap(labelBitmap, x, y, null);
        // If snapshotCollage has already finished its pass and set the flag, this call saves and
        // resets it; otherwise it sets the flag and snapshotCollage saves.
        if (this.capturing.getAndSet(true)) {
            saveCollage(collage, consumer);
            this.capturing.set(false);
        }
    }

    /**
     * Runs off the main thread: collects the MapCell's track points and the EXIF locations of the
     * gallery photos, then posts polyline, marker and camera steps to the handler created in
     * buildCollage.
     */
    class MapAreaInitializer extends Thread {
        private final Handler handler;
        private final int requestId;
        private final SupportMapFragment mapFragment;
        private final List photos;
        private final int width, height;
        private final MapCell source;
        /**
         * Created lazily, so it stays null when there is neither a track point nor a photo
         * location, and run then posts a ClearRunnable instead of fitting bounds.
         */
        private LatLngBounds.Builder boundsBuilder = null;

        MapAreaInitializer(Handler handler, int requestId,
                           SupportMapFragment mapFragment, List photos,
                           int width, int height, MapCell source) {
            super("MapAreaInitializer");
            this.handler = handler;
            this.requestId = requestId;
            this.mapFragment = mapFragment;
            this.photos = photos;
            this.width = width;
            this.height = height;
            this.source = source;
        }

        // Entry points of the map callbacks and runnables of this package
        static void addTrackFor(MapAreaInitializer o, PolylineOptions p, GoogleMap m) { o.addTrack(p, m); }
        static void addTrackAsyncFor(MapAreaInitializer o, PolylineOptions p) { o.addTrackAsync(p); }
        static void addMarkerFor(MapAreaInitializer o, LatLng l, GoogleMap m) { o.addMarker(l, m); }
        static void markLocationFor(MapAreaInitializer o, LatLng l) { o.markLocation(l); }
        static void applyMapSettingsFor(MapAreaInitializer o, int w, int h, LatLngBounds a, GoogleMap m) {
            o.applyMapSettings(w, h, a, m);
        }
        static void fitBoundsFor(MapAreaInitializer o, int w, int h, LatLngBounds a) { o.fitBounds(w, h, a); }
        static void applyMapAsyncFor(MapAreaInitializer o) { o.applyMapAsync(); }

        /**
         * Runs on the handler's thread well after the thread started, so the request id is checked
         * again before the map is touched.
         */
        private void addTrack(PolylineOptions polyline, GoogleMap map) {
            if (this.requestId != requestCounter.get())
                return;
            // The polyline is stored in the activity's track field; whether it shows comes from
            // the "showTrack" preference, true by default.
            track = map.addPolyline(polyline);
            track.setVisible(getPreferences(0).getBoolean("showTrack", true));
        }

        private void addTrackAsync(PolylineOptions polyline) {
            if (this.requestId != requestCounter.get())
                return;
            this.mapFragment.getMapAsync(new PolylineMapCallback(this, polyline));
        }

        private void addMarker(LatLng location, GoogleMap map) {
            if (this.requestId != requestCounter.get())
                return;
            markers.add(
                    map.addMarker(new MarkerOptions().
                            position(location)));
        }

        private void markLocation(LatLng location) {
            if (this.requestId != requestCounter.get())
                return;
            this.mapFragment.getMapAsync(new LatLngMapCallback(this, location));
        }

        /**
         * Stores the map, turns off the map toolbar, sets the map type from the saved preference,
         * removes any tile overlay and then fits the camera to the area.
         */
        private void applyMapSettings(int width, int height, LatLngBounds area, GoogleMap map) {
            if (this.requestId != requestCounter.get())
                return;
            GeoCollageActivity.this.map = map;
            map.getUiSettings().
                    setMapToolbarEnabled(false);
            // Saved types 5 and 6 display as the normal map; any type not listed leaves the map
            // type and tile overlay as they were.
            switch (getMapType()) {
                case GoogleMap.MAP_TYPE_NORMAL:
                case 5:
                case 6:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case 0:
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                default:
                    break;
            }

            // Padding is the smallest of 120, width / 3 and height / 3: a 600 by 300 cell gives
            // min(120, 200, 100) = 100 pixels.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    area, width, height, Math.min(120, Math.min(width / 3, height / 3))));
        }

        private void fitBounds(int width, int height, LatLngBounds area) {
            if (this.requestId != requestCounter.get())
                return;
            this.mapFragment.getMapAsync(
                    new BoundsMapCallback(this, width, height, area));
        }

        /**
         * Same type handling as applyMapSettings, without moving the camera.
         */
        private void applyMapType(GoogleMap map) {
            if (this.requestId != requestCounter.get())
                return;
            GeoCollageActivity.this.map = map;
            map.getUiSettings().
                    setMapToolbarEnabled(false);
            switch (getMapType()) {
                case GoogleMap.MAP_TYPE_NORMAL:
                case 5:
                case 6:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                case 0:
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    map.resetMinMaxZoomPreference();
                    GeoCollageActivity.this.setTileOverlay(null);
                    break;
                default:
                    break;
            }
        }

        /**
         * Has no request check of its own; applyMapType does the check once the map arrives.
         */
        private void applyMapAsync() {
            this.mapFragment.getMapAsync(this::applyMapType);
        }

        @Override
        public void run() {
            if (this.requestId != requestCounter.get())
                return;
            // Track points come from the MapCell; a null or empty list skips the polyline.
            List locations = this.source.getLocations();
            if (locations != null && !locations.isEmpty()) {
                if (this.boundsBuilder == null)
                    this.boundsBuilder = new LatLngBounds.Builder();
                PolylineOptions polylineOptions = new PolylineOptions();
                for (Location location : (List<Location>) locations) {
                    LatLng pos = new LatLng(
                            location.getLatitude(), location.getLongitude());
                    this.boundsBuilder.include(pos);
                    polylineOptions.add(pos);
                }
                styleTrack(polylineOptions, GeoCollageActivity.this.getMapType(), 150);
                // Building the polyline can take time, so the request id is checked again before
                // posting.
                if (this.requestId != requestCounter.get())
                    return;
                this.handler.post(new PolylineRunnable(this, polylineOptions));
            }
            List located = new ArrayList();
            // One loader thread per photo; each counts the latch down after its read, whether or
            // not a location was found, so await returns once every photo has been tried.
            CountDownLatch latch = new CountDownLatch(photos.size());
            for (Uri uri : (List<Uri>) photos) {
                Thread loader = new Thread() {
                    @Override
                    public void run() {
                        GeoPoint2 point = null;
                        try {
                            point = ExifUtils.
                                    readLocation(GeoCollageActivity.this, uri);
                        } catch (IOException e) {
                            // ignore
                        }
                        if (point != null) {
                            // Loader threads add to the same list, so adding is synchronized; it
                            // is read only after the latch has opened.
                            synchronized (located) {
                                located.add(point);
                            }
                        }
                        latch.countDown();
                    }
                };
                loader.start();
            }
            try {
                latch.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            if (this.requestId != requestCounter.get())
                return;
            for (GeoPoint2 location : (List<GeoPoint2>) located) {
                LatLng pos = new LatLng(
                        location.getLatitude(), location.getLongitude());
                if (this.boundsBuilder == null)
                    this.boundsBuilder = new LatLngBounds.Builder();
                this.boundsBuilder.include(pos);
                // Each located photo gets its own marker runnable and widens the bounds.
                this.handler.post(new LatLngRunnable(this, pos));
            }
            if (this.requestId != requestCounter.get())
                return;
            // Bounds exist once there is any track point or photo location; otherwise the map is
            // cleared.
            if (this.boundsBuilder != null) {
                int width = this.width;
                int height = this.height;
                LatLngBounds area = this.boundsBuilder.build();
                this.handler.post(new BoundsRunnable(this, width, height, area));
            } else if (this.mapFragment != null) {
                this.handler.post(new ClearRunnable(this));
            }

        }
    }

    /**
     * Draws the background and each entry into one bitmap in entries order; galleries and labels
     * are drawn at once, a map cell through an asynchronous snapshot.
     */
    private void snapshotCollage(FileConsumer afterSave) {
        Bitmap collageBitmap = Bitmap.createBitmap(collageWidth, collageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collageBitmap);
        canvas.drawColor(layout.getBackgroundColor());
        boolean snapshotRequested = false;
        for (OverlayEntry entry : (List<OverlayEntry>) entries) {
            Placement cell = entry.cell;
            switch (cell.getContent().getType()) {
                case 0:
                    // Returns without saving when the map is not ready, and anything drawn so far
                    // is discarded.
                    if (this.map == null) {
                        Toast.makeText(this, "Map not ready.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    map.snapshot(new SnapshotListener(this, entry, canvas, collageBitmap, afterSave));
                    snapshotRequested = true;
                    break;
                case 1:
                    GalleryView gallery = (GalleryView) entry.view;
                    Bitmap bitmap = gallery.captureBitmap();
                    // A gallery without a captured bitmap leaves the background showing in its
                    // cell.
                    if (bitmap == null)
                        continue;
                    int x = scale(this.collageWidth, cell.left());
                    int y = scale(this.collageHeight, cell.top());
                    canvas.drawBitmap(bitmap, x, y, null);
                    break;
                case 2:
                    TextView label = (TextView) entry.view;
                    Bitmap labelBitmap = Bitmap.createBitmap(
                            label.getWidth(), label.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    label.draw(new Canvas(labelBitmap));
                    x = scale(this.collageWidth, cell.left());
                    y = scale(this.collageHeight, cell.top());
                    canvas.drawBitmap(labelBitmap, x, y, null);
                    break;
                default:
                    break;
            }
        }
        // Without a map cell nothing asynchronous is pending, so the collage is saved right away.
        if (snapshotRequested) {
            // Whichever of this method and the map snapshot finishes last saves the collage
            if (this.capturing.getAndSet(true)) {
                saveCollage(collageBitmap, afterSave);
                this.capturing.set(false);
            }
        } else {
            saveCollage(collageBitmap, afterSave);
        }
    }

    /**
     * Shows each template as a 48 dp square thumbnail; tapping one rebuilds with that template and
     * the shuffle button picks at random from the same list.
     */
    protected void showThumbnails(List layouts) {
        findViewById(IdRes.shuffleButton).setOnClickListener(
                new ShuffleClickListener(this, layouts));
        ViewGroup templateList = findViewById(IdRes.templateList);
        templateList.removeAllViews();
        // 48 dp becomes pixels from the display density, for example 144 at density 3.
        int th = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = th;
        params.height = th;
        params.setMargins(5, 0, 5, 0);
        for (Object item : layouts) {
            Layout template = (Layout) item;
            ImageView img = new ImageView(this);
            img.setImageBitmap(LayoutRenderer.render(template, th, th));
            // Alpha 0 makes the thumbnail background fully transparent.
            img.setBackgroundColor(Color.argb(0, 255, 255, 255));
            templateList.addView(img, params);
            img.setOnClickListener(new TemplateClickListener(this, template));
        }
    }

    /**
     * Stored in the activity's private preferences, where getMapType reads it back.
     */
    protected void saveMapType(int mapType) {
        getPreferences(MODE_PRIVATE).
                edit().putInt("mapType", mapType).apply();
    }

    /**
     * Removes the current overlay first; a non-null source adds a new overlay at z-index -1 and
     * shows its attribution in the map label, and null clears the label text. Needs mapLabel, and
     * map for a non-null source.
     */
    protected void setTileOverlay(TileSource tileSource) {
        if (this.tileOverlay != null) {
            this.tileOverlay.remove();
            this.tileOverlay = null;
        }
        if (tileSource == null) {
            ((TextView) this.mapLabel.view).setText(null);
        } else {
            this.tileOverlay = this.map.addTileOverlay(
                    new TileOverlayOptions().tileProvider(tileSource).zIndex(-1.0F));
            ((TextView) this.mapLabel.view).setText(tileSource.getAttribution());
        }
    }

    /**
     * Reads the location of a photo on a background thread and adds a marker
     * at that location to the map.
     */
    class MarkerLoadThread extends Thread {
        /**
         * The request number current when the thread was created; checked before and after the
         * EXIF read and again on the handler's thread.
         */
        final int requestId;
        final Uri uri;
        final Handler handler;
        final GeoCollageActivity activity;

        /**
         * @param name      The name of the thread
         * @param requestId The request number of the event that triggered this
         *                  thread
         * @param uri       The photo URI
         * @param handler   The handler to pass result runnable to
         */
        MarkerLoadThread(GeoCollageActivity activity, String name, int requestId, Uri uri, Handler handler) {
            super(name);
            this.activity = activity;
            this.requestId = requestId;
            this.uri = uri;
            this.handler = handler;
        }

        /**
         * Adds a marker at the given position to the map.
         *
         * @param requestId The number of this request
         * @param location  The geographic position
         */
        private void placeMarker(int requestId, GeoPoint2 location) {
            // Checked again because the post may run after a newer layout was built.
            if (requestId != activity.requestCounter.get())
                return;
            activity.markers.add(activity.map.addMarker(new MarkerOptions().
                    position(new LatLng(location.getLatitude(), location.getLongitude()))));
        }

        // Entry point of TaskRunnable
        static void placeMarkerFor(MarkerLoadThread t, int requestId, GeoPoint2 location) {
            t.placeMarker(requestId, location);
        }

        @Override
        public void run() {
            // Reading EXIF can be slow, so the request id is checked both before and after the
            // read.
            if (this.requestId != activity.requestCounter.get())
                return;
            GeoPoint2 location;
            try {
                location = ExifUtils.readLocation(activity, uri);
                // Photos without a location, and photos that fail to read, get no marker.
                if (location == null)
                    return;
            } catch (IOException e) {
                return;
            }
            if (this.requestId != activity.requestCounter.get())
                return;
            // The marker is placed on the handler's thread, never from this background thread.
            this.handler.post(new TaskRunnable(this, requestId, location));
        }
    }

    /**
     * Replaces the map markers with markers for the photos currently shown in
     * the galleries.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        // Before a map exists there are no markers to refresh.
        if (this.map == null)
            return;
        for (Marker marker : (List<Marker>) markers) {
            marker.remove();
        }
        markers.clear();
        // One Handler for all marker threads, tied to the thread calling this method.
        Handler handler = new Handler();
        for (OverlayEntry entry : (List<OverlayEntry>) entries) {
            if (entry.cell.getContent().getType() == 1) {
                GalleryView gallery = (GalleryView) entry.view;
                // Uses the photo each gallery currently shows, so the markers follow paging.
                Uri uri = gallery.getMediaSupplier().getUri(gallery.getCurrentIndex());
                int requestId = this.requestCounter.get();
                MarkerLoadThread thread = new MarkerLoadThread(
                        this, "CollageActivity", requestId, uri, handler);
                thread.start();
            }
        }
    }

    protected GoogleMap getGoogleMap() {
        return map;
    }

    /**
     * Defaults to the normal map when nothing was saved.
     */
    protected int getMapType() {
        return getPreferences(MODE_PRIVATE).
                getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Keeps templates whose gallery cells do not outnumber the photos; with 3 photos a template
     * with 3 galleries stays and one with 4 is dropped, and the result can be empty.
     */
    protected List templatesForSet(int setId) {
        List result = new ArrayList();
        for (Layout layout : (List<Layout>) getTemplates(setId)) {
            if (layout.countType(1) <= photoUris.size())
                result.add(layout);
        }
        return result;
    }

    protected Polyline getTrackLine() {
        return track;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar overlays the content, and its three backgrounds are given the
        // transparent_action_bar color.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar =
                getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(
                new ColorDrawable(
                        getResources().getColor(ColorRes.transparent_action_bar)));
        actionBar.setStackedBackgroundDrawable(
                new ColorDrawable(
                        getResources().getColor(ColorRes.transparent_action_bar)));
        actionBar.setSplitBackgroundDrawable(
                new ColorDrawable(
                        getResources().getColor(ColorRes.transparent_action_bar)));
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The info dialog shows only while the flag is true, and the flag is set to false as soon
        // as the dialog is shown; the dialog cannot be dismissed by cancelling.
        boolean showDialog = prefs.getBoolean("showGeoPhotoCollageDialog", true);
        if (showDialog) {
            DialogFragment dialog = InfoDialogFragment.newInstance();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "Geo Photo Collage Dialog");
            prefs.edit().putBoolean("showGeoPhotoCollageDialog", false).apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuRes.collage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == IdRes.save) {
            // Save passes no consumer; share passes a FileResultListener that receives the written
            // file.
            snapshotCollage(null);
            return true;
        }
        if (itemId == IdRes.share) {
            FileConsumer afterSave = new FileResultListener(this);
            snapshotCollage(afterSave);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the Serializable "uris" extra from the launching intent.
     */
    protected ArrayList getPhotoUris() {
        return (ArrayList) getIntent().
                getExtras().getSerializable("uris");
    }

    /**
     * False until a layout has been built; true once the current layout has a map cell, type 0.
     */
    protected boolean hasMapCell() {
        if (this.layout == null)
            return false;
        for (Object key : this.layout.getGalleryIndexes().keySet()) {
            Placement placement = (Placement) key;
            if (placement.getContent().getType() == 0)
                return true;
        }
        return false;
    }

    /**
     * The new fragment replaces whatever the map container holds; the commit runs asynchronously,
     * and the flag lets removeMapFragment know there is something to remove.
     */
    private SupportMapFragment addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SupportMapFragment fragment = new SupportMapFragment();
        fragmentManager.beginTransaction().
                replace(mapFragmentId, fragment).commit();
        this.mapFragmentAdded = true;
        return fragment;
    }

    /**
     * Writes to a unique file in the public directory named by the collageDirectory string.
     */
    private void saveCollage(Bitmap collageBitmap, FileConsumer consumer) {
        Uri uri = Uri.fromFile(StorageUtil.uniqueFile(StorageUtil.publicDirectory(getResources().
                getString(StringRes.collageDirectory))));
        File file = new File(uri.getPath());
        saveJpeg(file, collageBitmap);
        // The consumer, when given, receives the file after saveJpeg has returned.
        if (consumer != null)
            consumer.accept(file);
    }

    protected void initViews() {
        // Without photos the activity finishes before any view is set up.
        this.photoUris = getPhotoUris();
        if (this.photoUris == null || this.photoUris.isEmpty()) {
            finish();
            return;
        }
        setContentView(this.layoutId);
        findViewById(IdRes.shuffleButton).getBackground().setAlpha(150);
        findViewById(IdRes.menuButton).getBackground().setAlpha(150);
        findViewById(IdRes.menuButton).setOnClickListener(new MenuButtonClickListener(this));
        ViewGroup collage = this.findViewById(IdRes.collage);
        // buildLayout reads the container's width and height, so building waits for the first
        // global layout, when those sizes are known.
        ViewTreeObserver observer = collage.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The template category comes from the "templateSet" preference, 1 by default.
                int categoryId = getPreferences(MODE_PRIVATE).getInt("templateSet", 1);
                List templates = templatesForSet(categoryId);
                Layout template;
                if (randomized) {
                    // templates must not be empty, for the random pick here and for get(0) below.
                    int index = random.nextInt(templates.size());
                    template = (Layout) templates.get(index);
                    buildLayout(template);
                } else {
                    // Without randomization the first template of the filtered list is used.
                    template = (Layout) templates.get(0);
                    buildLayout(template);
                }
                invalidateOptionsMenu();
                showThumbnails(templates);
                // The listener removes itself after the first build, so later layout passes do not
                // rebuild the collage.
                collage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
}
