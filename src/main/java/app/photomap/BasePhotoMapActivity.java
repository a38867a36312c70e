/*
 * Shows a photo folder's objects on a Google map as clusters, with track overlays supplied by
 * subclasses, and keeps both refreshed while the activity runs. updateMapObjects re-queries the
 * database into a shared CursorHolder, then a worker thread prepares each overlay and hands it to
 * the UI thread, and a CountDownLatch makes the final camera move or cluster request wait for all
 * of them. A scheduled executor repeats that refresh every 30 s and rebuilds the action bar
 * subtitle every 2 s. That executor only starts once both the map and the scan service are
 * available, and it is torn down in onPause. Camera position and map type persist in preferences.
 */
package app.photomap;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Point;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.browser2.FileUtils;
import app.database.ObjectDatabase;
import app.database.cursor.CursorHolder;
import app.database.cursor.MediaCursor;
import app.filelist.PhotoFolder;
import app.maps.LocationUtils;
import app.maps.TileSource;
import app.scan2.ScanServiceActivity;
import app.util.Charsets;
import geo.CircleSpec;
import geo.GeoPoint2;
import res.DrawableRes;
import res.IdRes;
import res.StringRes;
import sorting.LatLngCursor;
import app.concurrent.NamedThreadFactory;
import time.DateRange;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePhotoMapActivity
extends ScanServiceActivity
implements LocationListener, LocationSource, GoogleMap.OnCameraIdleListener,
OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener,
ServiceConnection {

	/**
	 * Builds the subtitle on an executor thread and posts it to the UI thread. The result has the
	 * form "<visible count> item(s)[, <track length>][, <total count> item(s)]".
	 */
	static class SubtitleUpdater
	implements Runnable {

		/**
		 * Runs on the UI thread. It only touches the action bar when the text differs, so the 2 s
		 * repeat does not reset an unchanged subtitle.
		 */
		static class SubtitleApplier
		implements Runnable {
			final SubtitleUpdater updater;

			SubtitleApplier(final SubtitleUpdater updater) {
				this.updater = updater;
			}

			@Override
			public void run() {
				final ActionBar actionBar = updater.activity.getSupportActionBar();
				if (!updater.subtitle.equals(actionBar.getSubtitle())) {
					actionBar.setSubtitle(updater.subtitle);
				}
			}
		}

		final BasePhotoMapActivity activity;
		private String subtitle;

		/**
		 * The updater is created once and reused on every scheduled run. The subtitle field is
		 * overwritten each time and read later by the applier.
		 */
		SubtitleUpdater(final BasePhotoMapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			int count = 0;

			// Every cursor access is bracketed by acquireCursor/releaseCursor. A cursor closed by
			// onServiceDisconnected or onDestroy makes this run return without posting anything.
			if (activity.cursorHolder != null) {
				final MediaCursor cursor = activity.cursorHolder.acquireCursor();
				if (cursor.isClosed()) {
					activity.cursorHolder.releaseCursor();
					return;
				}

				// get the number of map objects
				count = cursor.getCount();
				activity.cursorHolder.releaseCursor();
			}

			// calculate visible photos count
			subtitle = Integer.toString(count);

			// Singular versus plural label, for example 1 gives "1 item" and 0 or 7 give "0 items"
			// or "7 items".
			if (count == 1) {
				subtitle += " " + activity.getResources().getString(StringRes.item);
			} else {
				subtitle += " " + activity.getResources().getString(StringRes.items);
			}

			// The track length is the longest LengthOverlay length found by the last
			// updateMapObjects. Dividing by 1609.344 converts metres to miles, so 3218.688 becomes
			// 2 miles.
			if (activity.trackLength != null) {
				if (activity.isImperial()) {
					subtitle += ", " + Charsets.formatMiles(activity.trackLength / 1609.344);
				} else {
					subtitle += ", " + Charsets.formatMeters(activity.trackLength);
				}
			}

			// get the total number of map objects
			if (activity.getService() != null) {
				// get the number of map objects
				count = activity.database.countObjects();
				subtitle += ", " + count;

				if (count == 1) {
					subtitle += " " + activity.getResources().getString(StringRes.item);
				} else {
					subtitle += " " + activity.getResources().getString(StringRes.items);
				}
			}

			// Action bar views may only be changed on the UI thread, so the text is handed to
			// SubtitleApplier.
			activity.runOnUiThread(new SubtitleApplier(this));
		}
	}

	/**
	 * Volatile because the map and cursor holder are assigned on the UI thread and read from
	 * executor and worker threads.
	 */
	protected volatile GoogleMap map = null;
	protected volatile CursorHolder cursorHolder = null;
	private final int layoutId;
	protected TileOverlay tileOverlay = null;
	private final List listeners2 = new ArrayList();
	/**
	 * Set while an updateMapObjects pass is in flight. finishUpdate clears it, so overlapping
	 * refreshes are dropped, not queued.
	 */
	private final AtomicBoolean updating = new AtomicBoolean(false);
	private ObjectDatabase database = null;
	private PhotoFolder folder;
	private ScheduledExecutorService executor = null;
	private ScheduledFuture mapUpdateFuture, subtitleFuture;
	private Location bestLocation;
	/**
	 * True until the first object query has fitted the camera to the data. It is saved in
	 * onSaveInstanceState so a recreated activity does not fit again.
	 */
	private boolean moveToBounds = true;
	/**
	 * Padding in pixels for newLatLngBounds. It is also passed to ClusterManager as the marker
	 * size.
	 */
	private int markerSize;
	private ClusterManager markerRenderer;
	/**
	 * Optional point from the launching intent. After the first bounds fit, the camera is centred
	 * on it at zoom 4.
	 */
	private GeoPoint2 center = null;
	/**
	 * Written on the UI thread in addOverlay and read by SubtitleUpdater on an executor thread,
	 * hence volatile.
	 */
	private volatile Double trackLength = null;

	public BasePhotoMapActivity(final Class serviceClass, final int layoutId) {
		super(serviceClass, 2);
		this.layoutId = layoutId;
	}

	private void refreshMap() {
		updateMapObjects(false, false);
	}

	/**
	 * Two threads let the map refresh and the subtitle update run independently. Both start
	 * immediately and repeat with a fixed delay after each run finishes.
	 */
	private void startBackgroundTasks() {
		executor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("PhotoMapActivity"));

		Runnable runnable = () -> refreshMap();
		mapUpdateFuture = executor.scheduleWithFixedDelay(runnable, 0, 30, TimeUnit.SECONDS);

		final SubtitleUpdater subtitleUpdater = new SubtitleUpdater(this);
		subtitleFuture = executor.scheduleWithFixedDelay(subtitleUpdater, 0, 2000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Startup needs both the service and the map. This, onMapReady and onResume each try, and the
	 * executor null check makes only the first call with both present start the tasks.
	 */
	@Override
	public void onServiceReady() {
		// start the autoupdate process if necessary
		if ((executor == null) && (map != null)) {
			startBackgroundTasks();
		}
	}

	protected abstract int getPinResId();

	/**
	 * Replays the best fix so far straight to a newly attached listener, so the my-location dot
	 * appears before the next provider update.
	 */
	@Override
	public void activate(final OnLocationChangedListener listener) {
		if (bestLocation != null) {
			listener.onLocationChanged(bestLocation);
		}

		listeners2.add(listener);
	}

	protected abstract TimeZone getTimeZone();

	protected abstract Collection getTrackSegments();

	protected int getMapType() {
		return getPreferences(Context.MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
	}

	@Override
	public void deactivate() {
		listeners2.clear();
	}

	protected abstract int getMarkerLayoutId();

	protected PhotoFolder getObjectFolder() {
		return folder;
	}

	protected abstract boolean isImperial();

	protected abstract void onMarkersSelected(List keys);

	protected abstract void showTrackInfo(final Spanned result);

	protected abstract void onMapSetup();

	protected void saveMapType(final int type) {
		getPreferences(Context.MODE_PRIVATE)
		.edit()
		.putInt("mapType", type)
		.apply();
	}

	/**
	 * A non-null provider needs a ready map. zIndex -1 draws the tiles below overlays left at the
	 * default z-index of 0. The attribution is passed to showTrackInfo, and null clears it.
	 */
	protected void setTileProvider(final TileSource tileProvider) {
		if (tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}

		if (tileProvider == null) {
			showTrackInfo(null);
		} else {
			tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(-1));

			// update the track info
			showTrackInfo(tileProvider.getAttribution());
		}
	}

	/**
	 * Non-blocking refresh that may be called from any thread. updateTrack is passed to each
	 * overlay as forceCreate, and always decides whether clusters are re-requested when no camera
	 * fit happens.
	 */
	protected void updateMapObjects(final boolean updateTrack, final boolean always) {
		if (map == null) {
			return;
		}

		// already updating?
		if (updating.getAndSet(true)) {
			return;
		}

		// The query is re-run only for the first load or when the database reports pending
		// objects. Otherwise the overlays and clusters reuse the existing cursor.
		final boolean updateNodes = ((cursorHolder == null) || (database.getPendingCount() > 0));
		final boolean moveToBoundsNow = moveToBounds;
		List bounds = null;

		if (updateNodes) {
			// Resets the pending counter before querying, so objects added during the query
			// trigger another re-query on a later pass.
			database.resetCounter();

			final LatLngCursor cursor = new LatLngCursor(database.queryFilteredObjects(folder, true, getTimeZone()));
			// Read from the field so the first-time fit happens only once. moveToBoundsNow keeps
			// the value for the recentre step in finishUpdate.
			if (moveToBounds) {
				// recenter the map
				moveToBounds = false;
				bounds = new ArrayList();

				LatLngBounds.Builder builder = null;

				if (cursor.moveToFirst()) {
					builder = new LatLngBounds.Builder();

					while (!cursor.isAfterLast()) {
						builder.include(new LatLng(cursor.getLatitude(), cursor.getLongitude()));
						cursor.moveToNext();
					}
				}

				// circle-filtered folders also include the circle's centre
				if (folder.getType() == 18) {
					final GeoPoint2 center = ((CircleSpec)folder.getFilter()).center;

					if (builder == null) {
						builder = new LatLngBounds.Builder();
					}

					builder.include(new LatLng(center.getLatitude(), center.getLongitude()));
				}

				if (builder != null) {
					bounds.add(builder.build());
				}
			}

			// Swapping the cursor inside the existing holder lets SubtitleUpdater and the cluster
			// renderer, which hold the same holder, see the new rows.
			if (cursorHolder == null) {
				cursorHolder = new CursorHolder(cursor);
			} else {
				cursorHolder.replaceCursor(cursor);
			}
		}

		final DateRange timeRange = FileUtils.getTimeRange(folder, getTimeZone());
		final List finalBounds = bounds;

		// Overlay preparation can be slow, so it runs off the UI thread. Only the map calls are
		// posted back to the UI thread.
		new Thread("Map Object Adder") {

			// Runs on the UI thread, once for each track segment. It draws the overlay, adds its
			// bounds to the camera fit and keeps the largest length, then counts down the latch.
			private void addOverlay(final OverlayRenderer overlay, final List bounds, final CountDownLatch latch) {
				overlay.updateOnMap(map);

				if (bounds != null) {
					final LatLngBounds bbox = overlay.getBounds();
					if (bbox != null) {
						bounds.add(bbox);
					}
				}

				if (overlay instanceof LengthOverlay) {
					final Double length = ((LengthOverlay)overlay).getLength();

					if ((length != null) && ((trackLength == null) || (trackLength < length))) {
						trackLength = length;
					}
				}

				latch.countDown();
			}

			// Runs on the UI thread after every overlay has been added. A camera fit replaces the
			// cluster request here, because the resulting camera idle event makes onCameraIdle
			// request clusters.
			private void finishUpdate(final List bounds, final boolean nodes, final boolean always,
					final boolean updateTrack, final boolean recentre) {
				if ((bounds != null) && !bounds.isEmpty()) {
					final LatLngBounds.Builder builder = new LatLngBounds.Builder();
					// Each box adds its two corners, giving one box that covers the objects and
					// all overlay bounds.
					for (final Iterator it = bounds.iterator(); it.hasNext(); ) {
						final LatLngBounds bbox = (LatLngBounds)it.next();
						builder.include(bbox.northeast);
						builder.include(bbox.southwest);
					}

					final Point size = new Point();
					getWindowManager().getDefaultDisplay().getSize(size);
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), size.x, size.y, markerSize));
				} else if (nodes || always || updateTrack) {
					markerRenderer.requestClusters(map, database, cursorHolder, getPinResId());
				}

				// A centre from the intent takes precedence over the fit, and is applied only on
				// the first pass.
				if (recentre && (center != null)) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), 4));
				}

				updating.set(false);
			}

			// The latch counts one per segment. With no segments it starts at zero and await
			// returns at once.
			@Override
			public void run() {
				final Collection segments = getTrackSegments();
				final CountDownLatch latch = new CountDownLatch(segments.size());

				// Cleared before the overlays report in, so a track that has become hidden or
				// shorter is not still shown.
				trackLength = null;

				final int type = getMapType();
				for (final Iterator it = segments.iterator(); it.hasNext(); ) {
					final OverlayRenderer overlay = (OverlayRenderer)it.next();
					// updateNodes is passed as the overlay's "always" flag, so a re-queried cursor
					// forces overlays to rebuild from it.
					overlay.applyOptions(type, updateNodes, updateTrack, timeRange);

					runOnUiThread(() -> addOverlay(overlay, finalBounds, latch));
				}

				try {
					latch.await();
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}

				runOnUiThread(() -> finishUpdate(finalBounds, updateNodes, always, updateTrack, moveToBoundsNow));
			}
		}.start();
	}

	/**
	 * Re-clusters for the new viewport after every pan, zoom or programmatic camera move.
	 */
	@Override
	public void onCameraIdle() {
		markerRenderer.requestClusters(map, database, cursorHolder, getPinResId());
	}

	/**
	 * Builds the marker renderer and restores state, then loads the layout. The map itself arrives
	 * later through onMapReady, which onResume requests.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// compute size from DP
		markerSize = (int)(80 * getResources().getDisplayMetrics().density + 0.5f);

		final Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);

		// adjust the marker size if there are too many columns
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if ((size.y / markerSize) > 5) {
				markerSize = (int)(90 * getResources().getDisplayMetrics().density + 0.5f);
			}
		} else {
			if ((size.x / markerSize) > 5) {
				markerSize = (int)(90 * getResources().getDisplayMetrics().density + 0.5f);
			}
		}

		// The frame bitmap keeps its nine-patch chunk, so the cluster frame can stretch around
		// marker content.
		final Bitmap frame = BitmapFactory.decodeResource(getResources(), DrawableRes.marker_frame);
		markerRenderer = new ClusterManager(
				this,
				new NinePatchDrawable(getResources(), new NinePatch(frame, frame.getNinePatchChunk(), null)),
				BitmapFactory.decodeResource(getResources(), getMarkerLayoutId()),
				markerSize);

		super.onCreate(savedInstanceState);

		database = ObjectDatabase.getInstance(this);

		// Android requires requestFeature before setContentView, so this must stay above it. The
		// overlay feature lets the map draw beneath the action bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(layoutId);

		// On recreation the saved fix and fit flag are reused. A fresh start looks up last known
		// fixes using the same 20 * 1000 and 100f limits as onLocationChanged.
		if (savedInstanceState != null) {
			bestLocation = savedInstanceState.getParcelable("bestLocation");
			moveToBounds = savedInstanceState.getBoolean("moveToBounds");
		} else {
			// find the best last known location
			bestLocation =
					LocationUtils.findBestLocation(
							(LocationManager)getSystemService(Context.LOCATION_SERVICE), (20 * 1000), 100f);
		}

		folder = (PhotoFolder)getIntent().getSerializableExtra("objectFolder");
		// With no folder in the intent, a default folder titled by StringRes.default_folder is
		// used, so folder is never null afterwards.
		if (folder == null) {
			folder =
					new PhotoFolder(
							0, null,
							getResources().getString(StringRes.default_folder),
							0, 0, null);
		}

		center = (GeoPoint2)getIntent().getSerializableExtra("center");

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(folder.getName());
	}

	/**
	 * The cursor is closed and the database instance obtained in onCreate is released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// close cursor
		if (cursorHolder != null) {
			cursorHolder.closeCursor();
		}

		ObjectDatabase.release();
	}

	/**
	 * Only a fix judged better than the current best replaces it and is forwarded to every active
	 * map location listener.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		if (LocationUtils.isBetterLocation(location, bestLocation, (20 * 1000), 100f)) {
			bestLocation = location;

			for (final Iterator it = listeners2.iterator(); it.hasNext(); ) {
				final OnLocationChangedListener listener = (OnLocationChangedListener)it.next();
				listener.onLocationChanged(bestLocation);
			}
		}
	}

	@Override
	public void onMapReady(final GoogleMap readyMap) {
		map = readyMap;

		// let the subclass do anything to the map object
		onMapSetup();

		// set up the saved map type
		switch (getMapType()) {
		case GoogleMap.MAP_TYPE_NONE:
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			break;

		case GoogleMap.MAP_TYPE_NORMAL:
		case 5:
		case 6:
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			break;

		case GoogleMap.MAP_TYPE_SATELLITE:
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			break;

		case GoogleMap.MAP_TYPE_TERRAIN:
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			break;

		case GoogleMap.MAP_TYPE_HYBRID:
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			break;
		}

		// Restores the camera saved in onPause. On first use the default is 0,0 at zoom 0.
		final SharedPreferences prefs = getSharedPreferences("PhotoMapActivity", Context.MODE_PRIVATE);
		map.moveCamera(
				CameraUpdateFactory.newCameraPosition(
						new CameraPosition(new LatLng(prefs.getFloat("latitude", 0.0f),
								prefs.getFloat("longitude", 0.0f)),
								prefs.getFloat("zoom", 0.0f),
								prefs.getFloat("tilt", 0.0f),
								prefs.getFloat("bearing", 0.0f))));

		map.setLocationSource(this);

		// The my-location layer is enabled only when coarse or fine location permission has been
		// granted.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(true);
		}

		map.setOnCameraIdleListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMarkerDragListener(this);

		// start the autoupdate process if necessary
		if ((executor == null) && (getService() != null)) {
			startBackgroundTasks();
		}
	}

	/**
	 * Translates a tapped cluster into object keys. Each cluster id is a row position in the
	 * shared cursor. Returning true consumes the tap, so the map's default marker behaviour is
	 * suppressed.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		final Cluster cluster = markerRenderer.getClusterForMarker(marker);
		if (cluster == null) {
			return(false);
		}

		((AudioManager)getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);

		final List keys = new ArrayList(cluster.getSize());
		for (final Iterator it = cluster.getIds().iterator(); it.hasNext(); ) {
			final int id = ((Integer)it.next()).intValue();

			// The cursor is acquired and released for each id, so a cursor closed mid-loop ends
			// the tap without calling onMarkersSelected.
			final MediaCursor cursor = cursorHolder.acquireCursor();
			if (cursor.isClosed()) {
				cursorHolder.releaseCursor();
				return(true);
			}

			cursor.moveToPosition(id);
			keys.add(cursor.getNodeObjectKey());

			cursorHolder.releaseCursor();
		}

		onMarkersSelected(keys);

		return(true);
	}

	@Override
	public void onMarkerDrag(final Marker marker) {
		// nop
	}

	@Override
	public void onMarkerDragEnd(final Marker marker) {
		// nop
	}

	/**
	 * A drag start on a cluster marker is used as a gesture to zoom into that cluster. The markers
	 * are cleared, and the camera animates to a box covering every member row.
	 */
	@Override
	public void onMarkerDragStart(final Marker marker) {
		final Cluster cluster = markerRenderer.getClusterForMarker(marker);
		if (cluster == null) {
			return;
		}

		final MediaCursor cursor = cursorHolder.acquireCursor();
		if (cursor.isClosed()) {
			cursorHolder.releaseCursor();
			return;
		}

		markerRenderer.clearMarkers();

		// move to the entire cluster
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (final Iterator it = cluster.getIds().iterator(); it.hasNext(); ) {
			cursor.moveToPosition(((Integer)it.next()).intValue());
			builder.include(new LatLng(cursor.getLatitude(), cursor.getLongitude()));
		}

		cursorHolder.releaseCursor();

		final Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), size.x, size.y, markerSize));
	}

	/**
	 * Stops location updates and the background tasks, so onResume can create a fresh executor.
	 * The camera is then saved for the next onMapReady.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

		// stop the autoupdate process if necessary
		if (executor != null) {
			// cancel(false) lets a run already in progress finish, and shutdown prevents new ones.
			mapUpdateFuture.cancel(false);
			subtitleFuture.cancel(false);
			executor.shutdown();
			executor = null;
		}

		if (map != null) {
			final SharedPreferences prefs = getSharedPreferences("PhotoMapActivity", Context.MODE_PRIVATE);
			final CameraPosition pos = map.getCameraPosition();
			prefs
			.edit()
			.putFloat("bearing", pos.bearing)
			.putFloat("latitude", (float)pos.target.latitude)
			.putFloat("longitude", (float)pos.target.longitude)
			.putFloat("tilt", pos.tilt)
			.putFloat("zoom", pos.zoom)
			.apply();
		}
	}

	@Override
	public void onProviderDisabled(final String value) {
	}

	@Override
	public void onProviderEnabled(final String value) {
	}

	/**
	 * The map is requested asynchronously the first time. Later resumes restart the tasks directly
	 * when the service is bound.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (map == null) {
			((SupportMapFragment)getSupportFragmentManager().findFragmentById(IdRes.map)).getMapAsync(this);
		} else {
			// start the autoupdate process if necessary
			if ((executor == null) && (getService() != null)) {
				startBackgroundTasks();
			}
		}

		final LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// getProviders(false) also lists disabled providers. A provider whose location permission
		// is missing throws SecurityException, which is skipped so the remaining providers still
		// register.
		for (final Iterator it = manager.getProviders(false).iterator(); it.hasNext(); ) {
			final String value = (String)it.next();
			try {
				manager.requestLocationUpdates(value, 0, 0, this);
			} catch (final SecurityException e) { /* ignore */ }
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle icicle) {
		if (bestLocation != null) {
			icicle.putParcelable("bestLocation", bestLocation);
		}

		icicle.putBoolean("moveToBounds", moveToBounds);

		super.onSaveInstanceState(icicle);
	}

	/**
	 * Closing the cursor here makes later acquireCursor users see isClosed and return early.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName className) {
		super.onServiceDisconnected(className);

		if (cursorHolder != null) {
			cursorHolder.closeCursor();
		}
	}

	@Override
	public void onStatusChanged(final String value, final int status, final Bundle extras) {
	}
}
