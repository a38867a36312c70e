/*
 * Shows a folder's objects in a grid beside a map, lets the user tick which objects to share, and
 * passes the ticked set to a share dialog once a Google account is picked. onCreate restores or
 * creates the checked set and the map weight, binds the geo-logging service and requests the map
 * asynchronously. onServiceBound builds the grid adapter, whose background refreshCursor loads and
 * sorts the folder and, on a fresh start, checks every object. Each change to the checked set or
 * to a layer toggle calls updateMap, which builds markers and layers on worker threads and touches
 * the map on the UI thread. The updating and updatePending flags let only one map update run at a
 * time, with at most one more queued behind it.
 */
package eu.brisario.photomap;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.pelterix.android.commons.cursors.objects.ObjectCursor;
import biz.pelterix.android.commons.cursors.objects.ObjectMarkerSource;
import biz.pelterix.android.commons.cursors.objects.sort.DateSortOrder;
import biz.pelterix.android.commons.cursors.objects.sort.GeoSortOrder;
import biz.pelterix.android.commons.cursors.objects.sort.ObjectCursorWrapper;
import biz.pelterix.android.commons.cursors.objects.sort.SizeSortOrder;
import biz.pelterix.android.commons.cursors.objects.sort.SortableObjectCursor;
import biz.pelterix.android.commons.cursors.objects.sort.TitleSortOrder;
import biz.pelterix.android.commons.cursors.objects.sort.TypeSortOrder;
import biz.pelterix.android.commons.layers.MapLayer;
import biz.pelterix.android.commons.layers.PhotoPathLayer;
import biz.pelterix.android.commons.objects.ObjectGridAdapter;
import biz.pelterix.android.commons.objects.OnObjectClickListener;
import biz.pelterix.android.commons.objects.OnObjectLongClickListener;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.recycler.SpacingItemDecoration;
import biz.pelterix.android.commons.service.BoundServiceActivity;
import biz.pelterix.core.folders.ObjectFolder;
import biz.pelterix.core.services.ObjectService;
import biz.pelterix.model.objects.ObjectId;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.brisario.android.commons.tiles.AttributedTileProvider;
import eu.brisario.android.commons.tiles.TileProviders;
import eu.brisario.android.commons.util.DisplayUtils;
import eu.brisario.android.commons.viewer.PhotoViewerListener;
import eu.brisario.geologging.DranoVio;
import eu.brisario.geologging.DranoVioConnection;
import eu.brisario.geologging.DranoVioListener;
import eu.brisario.geologging.DranoVioProvider;
import eu.brisario.photomap.dranovio.DranoVioService;
import eu.brisario.theme.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareActivity extends BoundServiceActivity<PhotoMapService> implements PhotoViewerListener,
		DranoVioListener, DranoVioProvider {

	/**
	 * Share of the layout weight given to the map (0.4 on a fresh start), with the list getting
	 * the rest; a value above 0 also enables the layer menu items and tells the share dialog to
	 * include the map.
	 */
	protected float mapSize;
	/**
	 * Read from the activity preferences with a default of true; decides whether the geo-logging
	 * layer is built and shown.
	 */
	private boolean showGeoLogging;
	private ObjectFolder objectFolder;
	/**
	 * True only when started without saved state; the first marking refresh then checks every
	 * object in the folder.
	 */
	private boolean initialLoad;
	/**
	 * Selected object ids, saved across recreation; background map updates copy it, so copies and
	 * changes lock on the set itself.
	 */
	private HashSet<ObjectId> checkedObjects;
	protected GoogleMap googleMap = null;
	protected TileOverlay tileOverlay = null;
	/**
	 * Held from the start of an update until its camera step on the UI thread finishes.
	 */
	private final AtomicBoolean updating = new AtomicBoolean(false);
	/**
	 * Records that at least one call arrived while an update was running; however many calls
	 * arrive, they are merged into a single follow-up run.
	 */
	private final AtomicBoolean updatePending = new AtomicBoolean(false);
	/**
	 * ORs the geo-logging request of every merged call, so a deferred true is not lost to a later
	 * false.
	 */
	private volatile boolean pendingDranoVioLayer = false;
	/**
	 * Stamp of the newest refreshCursor request; each older request compares its own stamp against
	 * it to detect that it is outdated.
	 */
	private volatile long lastRefreshTime = 0;
	/**
	 * Only the first update gathers bounds and fits the camera; later updates leave the user's
	 * view alone.
	 */
	private boolean firstUpdate = true;
	protected boolean showPolylinePhotos = false;
	/**
	 * Caches layers under the keys "Photos" and "DranoVio" so each is created once and then
	 * reused, with only its visibility changed.
	 */
	private final Map<String, MapLayer> dataLayers = new HashMap<String, MapLayer>();
	/**
	 * Created from the first cursor, then pointed at each new cursor on later updates.
	 */
	protected ObjectMarkerSource markerSource = null;
	private DranoVioConnection dranoVioConnection = null;
	/**
	 * Markers currently on the map; changed only on the UI thread and rebuilt from scratch on
	 * every update.
	 */
	private HashSet<Marker> markers = new HashSet<Marker>();

	public ShareActivity() {
		super(PhotoMapService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the action bar overlay feature are set before super.onCreate and
		// setContentView, because Android requires window features to be requested before content
		// is added.
		ThemeUtils.applyTheme(this);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		showPolylinePhotos = sp.getBoolean("showPolylinePhotos", true);
		showGeoLogging = sp.getBoolean("showGeoLogging", true);
		// On recreation the saved selection and map weight are used and the automatic check-all is
		// skipped.
		if (savedInstanceState != null) {
			checkedObjects = (HashSet<ObjectId>) savedInstanceState.getSerializable("checkedObjects");
			initialLoad = false;
			mapSize = savedInstanceState.getFloat("mapSize");
		} else {
			checkedObjects = new HashSet<ObjectId>();
			initialLoad = true;
			mapSize = 0.4f;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// The list stays hidden until the first marking refresh has loaded and checked the
		// objects.
		recyclerView.setVisibility(View.GONE);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
		// One dp converted to pixels and rounded for the item spacing; at density 2.0 this gives 2
		// px.
		float dividerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
				.getDisplayMetrics());
		recyclerView.addItemDecoration(new SpacingItemDecoration(Math.round(dividerHeight)));
		// The service is both started and bound; getDranoVioLayer checks the connection for a null
		// instance, so the layer simply appears on a later update once the service is connected.
		Intent intent = new Intent(this, DranoVioService.class);
		startService(intent);
		dranoVioConnection = new DranoVioConnection(this);
		bindService(intent, dranoVioConnection, BIND_AUTO_CREATE);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable rainbowBackground = ThemeUtils.getActionBarBackground(this);
		actionBar.setBackgroundDrawable(rainbowBackground);
		actionBar.setStackedBackgroundDrawable(rainbowBackground);
		actionBar.setSplitBackgroundDrawable(rainbowBackground);
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		// Precondition: the launching intent must carry a serialized ParcelableObjectFolder under
		// "objectFolder".
		objectFolder = (ParcelableObjectFolder) extras.getSerializable("objectFolder");
		actionBar.setTitle(objectFolder.getName());
		setMapWeight(mapSize);
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gallery_map_fragment);
		mapFragment.getMapAsync(new OnMapReadyCallback() { 
			@Override
			public void onMapReady(GoogleMap gMap) {
				googleMap = gMap;
				// 48 dp in pixels, rounded; at density 3.0 this is 144.5, truncated to 144. The
				// top padding keeps map content clear of the overlaid action bar.
				int paddingTop = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
				googleMap.setPadding(0, paddingTop, 0, 0);
				UiSettings settings = googleMap.getUiSettings();
				settings.setAllGesturesEnabled(true);
				settings.setMyLocationButtonEnabled(false);
				// The built-in base map is switched off so that only the OSM tile overlay provides
				// the background.
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				googleMap.setMaxZoomPreference(18);
				setTileProvider(TileProviders.get("OSM"));
				// The default zoom is the maximum minus 7, clamped at 0; a maximum of 18 would
				// give 11.
				float defaultZoom = googleMap.getMaxZoomLevel() - 7.0f;
				defaultZoom = (defaultZoom < 0.0f) ? 0.0f : defaultZoom;
				// The last camera is read from the "PhotoGalleryActivity" preferences; missing
				// keys fall back to 0,0 with the default zoom, no tilt and no bearing.
				SharedPreferences sharedPreferences = getSharedPreferences("PhotoGalleryActivity",
						MODE_PRIVATE);
				CameraPosition cameraPosition = new CameraPosition(new LatLng(sharedPreferences.getFloat(
						"latitude", 0.0f), sharedPreferences.getFloat("longitude", 0.0f)),
						sharedPreferences.getFloat("zoom", defaultZoom), sharedPreferences.getFloat("tilt",
								0.0f), sharedPreferences.getFloat("bearing", 0.0f));
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				// The map and the service arrive in either order, and whichever comes second
				// starts the first update. If both start one, the updating flag defers the second.
				if (getService() != null) {
					// The update runs off the UI thread because it queries the object service and
					// walks cursors.
					new Thread() {
						public void run() {
							updateMap(true);
						}
					}.start();
				}
				// The menu is rebuilt now that the map exists.
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are read back in onCreate when savedInstanceState is present.
		outState.putSerializable("checkedObjects", checkedObjects);
		outState.putFloat("mapSize", mapSize);
	}

	@Override
	public void onDranoVioConnected(DranoVio dranoVio) {
	}
	
	@Override
	public DranoVio getDranoVio() {
		return dranoVioConnection.getDranoVio();
	}	

	@Override
	public void onDestroy() {
		if (dranoVioConnection != null) {
			// Unbinding does not stop the service, because it was also started with startService.
			unbindService(dranoVioConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onServiceBound() {
		if (googleMap != null) {
			new Thread() {
				public void run() {
					updateMap(true);
				}
			}.start();
		}
		updateObjectList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_share, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both layer toggles are disabled when the map has no weight.
		menu.findItem(R.id.menu_show_path).setEnabled(mapSize > 0);
		menu.findItem(R.id.menu_show_path).setChecked(showPolylinePhotos);
		menu.findItem(R.id.menu_show_geo_logging).setEnabled(mapSize > 0);
		menu.findItem(R.id.menu_show_geo_logging).setChecked(showGeoLogging);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			result = true;
		} else if (itemId == R.id.menu_show_path) {
			showPolylinePhotos = !showPolylinePhotos;
			item.setChecked(showPolylinePhotos);
			// Passing false leaves the geo-logging layer out of this pass, so toggling the path
			// does not reload it.
			updateMap(false);
			result = true;
		} else if (itemId == R.id.menu_show_geo_logging) {
			showGeoLogging = !showGeoLogging;
			item.setChecked(showGeoLogging);
			// Passing true lets getDranoVioLayer create the layer or update its visibility.
			updateMap(true);
			result = true;
		} else if (itemId == R.id.menu_forward) {
			/*
			 * Forward object folder
			 */
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" },
					true, null, null, null, null);
			// The request code returned here is matched in onActivityResult to recognise the
			// account picker's reply.
			startActivityForResult(intent, 3842);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 3842) {
			if (resultCode == RESULT_OK) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				Log.d("ShareActivity", "accountName=" + accountName);
				// The dialog receives the account, the folder name and description, the checked
				// ids and the three inclusion flags; it is made non-cancelable, so the user has to
				// finish it from inside.
				final DialogFragment dialog = ShareDialogFragment.newInstance(accountName, objectFolder.getName(),
						ObjectFolders.getDescription(objectFolder), checkedObjects, mapSize > 0, showPolylinePhotos,
						showGeoLogging);
				dialog.setCancelable(false);
				dialog.show(getFragmentManager(), "Share Dialog");
			}
		}
	}

	private void setTileProvider(final AttributedTileProvider tileProvider) {
		// The previous overlay is removed first, so at most one base tile overlay exists at a
		// time.
		if (tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}
		if (tileProvider == null) {
			setAttribution((Spanned) null);
		} else {
			// A zIndex of -1 draws the tiles beneath overlays added at the default zIndex.
			TileOverlayOptions options = new TileOverlayOptions().tileProvider(tileProvider)
					.zIndex(-1.0f);
			tileOverlay = googleMap.addTileOverlay(options);
			setAttribution(tileProvider.getAttribution());
		}

	}

	private void setAttribution(Spanned attribution) {
		TextView tv = (TextView) findViewById(R.id.attribution);
		if (attribution == null) {
			// INVISIBLE rather than GONE keeps the attribution's space in the layout.
			tv.setVisibility(View.INVISIBLE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(attribution);
		}
	}

	/**
	 * This rebuilds the markers and layers from the checked objects. If showDranoVioLayer is
	 * false, the geo logger layer is left out of this pass.
	 */
	private void updateMap(final boolean showDranoVioLayer) {
		Log.d("ShareActivity", "updateMap");
		// Returns quietly when the map is not ready; the map callback starts the first update
		// later.
		if (googleMap == null) {
			Log.d("ShareActivity", "googleMap == null");
			return;
		}
		// Only one map update runs at a time. The flag is cleared only at the end of the camera
		// step, so calls made while an update is running return at once and one further update
		// is run when it ends.
		if (updating.getAndSet(true)) {
			Log.d("ShareActivity", "updateMap -> Don't update! No parallel updating!");
			if (showDranoVioLayer) {
				pendingDranoVioLayer = true;
			}
			updatePending.set(true);
			return;
		}
		
		// Create object list with all checked objects in it
		ObjectService objectService = getService().getObjectService();
		final ArrayList<ObjectId> checkedCopy;
		// The set is copied under its lock so that clicks on the UI thread cannot change it while
		// the cursor is being built.
		synchronized (checkedObjects) {
			checkedCopy = new ArrayList<ObjectId>(this.checkedObjects);
		}
		// A temporary folder holding only the checked ids, so the cursor yields just the selected
		// objects.
		final ObjectFolder selectedObjectFolder = new ParcelableObjectFolder(objectFolder.getName(),
				checkedCopy, 0);
		final ObjectCursor objectCursor = new ObjectCursorWrapper(
				(ObjectCursor) objectService.getObjectsCursor(selectedObjectFolder, true));
		
		Log.d("ShareActivity", "objectCursor.getCount(): " + objectCursor.getCount());
		Log.d("ShareActivity", "selectedObjectFolder: " + selectedObjectFolder.getObjects().size());


		// Build camera extent to show all objects in it
		List<LatLngBounds> holder = null;
		// Every object's position is added to one box; objects at (48, 11) and (52, 13) give a
		// southwest corner of (48, 11) and a northeast corner of (52, 13).
		if (firstUpdate) {
			firstUpdate = false;
			holder = new ArrayList<LatLngBounds>();
			if (objectCursor.moveToFirst()) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				boolean profileAdded = false;
				while (!objectCursor.isAfterLast()) {
					builder.include(new LatLng(objectCursor.getLatitude(), objectCursor.getLongitude()));
					objectCursor.moveToNext();
					profileAdded = true;
				}
				if (profileAdded) {
					LatLngBounds profileBounds = builder.build();
					if (profileBounds != null) {
						holder.add(profileBounds);
					}
				}
			}
		}

		// Create marker layer for objects
		if (markerSource == null) {
			// Created once, then re-pointed, so any layer built from it keeps working on later
			// updates.
			markerSource = new ObjectMarkerSource(objectCursor);
		} else {
			markerSource.setCursor(objectCursor);
		}

		// The marker cursor can be null, in which case no markers are added.
		ObjectCursor objectLayer = markerSource.getMarkerCursor();

		final List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
		if (objectLayer != null) {
			if (objectLayer.moveToFirst()) {
				while (!objectLayer.isAfterLast()) {
					markerOptions.add(new MarkerOptions().position(new LatLng(objectLayer.getLatitude(),
							objectLayer.getLongitude())));
					objectLayer.moveToNext();
				}
			}
		}

		// Map objects are changed on the UI thread; the old markers are removed before the new
		// ones are added, so no stale markers remain.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Iterator<Marker> iterator = markers.iterator(); iterator.hasNext();) {
					Marker marker = (Marker) iterator.next();
					marker.remove();
				}
				markers.clear();
				for (MarkerOptions options : markerOptions) {
					Marker marker = googleMap.addMarker(options);
					markers.add(marker);
				}
			}
		});

		markerSource.finishUpdate();

		// Null on every update after the first, so layers add no bounds and the camera does not
		// move.
		final List<LatLngBounds> boundsForCamera = holder;
		Thread t = new Thread("Map Object Adder") {
			public void run() {
				// Create other layers; a layer may not be available yet
				Collection<MapLayer> layers = new ArrayList<MapLayer>();
				// Layers are built lazily and may be null, for example before the geo-logging
				// service is connected.
				MapLayer photoLayer = getPhotoLayer();
				if (photoLayer != null) {
					layers.add(photoLayer);
				}
				if (showDranoVioLayer) {
					MapLayer dranoVioLayer = getDranoVioLayer();
					if (dranoVioLayer != null) {
						layers.add(dranoVioLayer);
					}
				}

				// Add map layers
				final CountDownLatch addLayerLatch = new CountDownLatch(layers.size());
				for (final MapLayer layer : layers) {
					// Loading runs on this worker thread, and only addToMap is posted to the UI
					// thread.
					layer.load(5, true, false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layer.addToMap(googleMap);
							if (boundsForCamera != null) {
								LatLngBounds layerBounds = layer.getBounds();
								if (layerBounds != null) {
									boundsForCamera.add(layerBounds);
								}
							}
							addLayerLatch.countDown();
						}
					});
				}
				try {
					// An interrupt is ignored and the camera step runs anyway, which still
					// releases the updating flag.
					addLayerLatch.await();
				} catch (InterruptedException e2) { /* ignore */
				}

				// Move camera to cover all layers
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The corners of all collected boxes are merged and fitted to the map with
						// a 20 dp margin.
						if (boundsForCamera != null && !boundsForCamera.isEmpty()) {
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							for (LatLngBounds bounds : boundsForCamera) {
								builder.include(bounds.northeast);
								builder.include(bounds.southwest);
							}
							Point size = new Point();
							getWindowManager().getDefaultDisplay().getSize(size);
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
									DisplayUtils.dpToPixels(getResources(), 20.0f)));
						}
						// The flag is cleared only after the camera move, so updates never
						// overlap; a queued request then runs once on the UI thread, using the
						// merged geo-logging flag.
						updating.set(false);
						if (updatePending.getAndSet(false)) {
							final boolean withDranoVio = pendingDranoVioLayer;
							pendingDranoVioLayer = false;
							updateMap(withDranoVio);
						}
					}
				});

			}
		};
		t.start();

	}

	private void updateObjectList() {
		// Does nothing until the service is bound; onServiceBound calls it again at that point.
		if (getService() == null) {
			return;
		}
		final Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		final int columns = calculateColumns(size);
		final int itemWidth;
		// In landscape the list shares the width with the map; for example, 1920 px with a map
		// weight of 0.4 and 6 columns gives 1920 × 0.6 / 6 = 192 px. In portrait the full width is
		// divided, so 1080 px over 4 columns gives 270 px.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			float mapSizeInv = 1.0f - mapSize;
			itemWidth = (int) (size.x * mapSizeInv / columns);
		} else {
			itemWidth = size.x / columns;
		}
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
		glm.setSpanCount(columns);
		ObjectGridAdapter photoAdapter = (ObjectGridAdapter) recyclerView.getAdapter();
		// An existing adapter is only resized; otherwise the adapter is created once and filled by
		// refreshCursor.
		if (photoAdapter != null) {
			// Update photo image height - change number of columns
			photoAdapter.setPhotosPerLine(1);
			photoAdapter.setPhotoHeight(itemWidth);
			photoAdapter.notifyDataSetChanged();
		} else {
			// Retrieve sort mode preference
			int sortMode = getSharedPreferences("PhotoGridActivity", MODE_PRIVATE).getInt("sortMode", 1);
			// Create list adapter
			ObjectGridAdapter listAdapter = new ObjectGridAdapter(this, new Handler(),
					getService().getObjectService(), null, itemWidth / 1, 1, getService().getPlaceResolver(),
					sortMode, shouldShowCounts(), shouldShowTitles(), new OnObjectClickListener() {

						@Override
						public void onObjectClick(View view, ObjectGridAdapter listAdapter, int position) {
							// A click toggles the object's membership and its check mark, then
							// rebuilds the map without reloading the geo-logging layer.
							final ObjectCursor cursor = listAdapter.getCursor();
							cursor.moveToPosition(position);
							
							// Append/remove object temporarily 
							final ObjectId object = cursor.getObjectId();
							if (checkedObjects.contains(object)) {
								synchronized (checkedObjects) {
									checkedObjects.remove(object);
								}
								view.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
								updateMap(false);
							} else {
								synchronized (checkedObjects) {
									checkedObjects.add(object);
								}
								view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
								updateMap(false);
							}
							// The subtitle shows the checked count, using the singular form only
							// for exactly one object.
							switch (checkedObjects.size()) {
							case 0:
								getActionBar().setSubtitle(
										"0 " + getResources().getString(R.string.part_objects));
								break;
							case 1:
								getActionBar().setSubtitle(
										"1 " + getResources().getString(R.string.part_object));
								break;
							default:
								getActionBar().setSubtitle(
										checkedObjects.size() + " "
												+ getResources().getString(R.string.part_objects));
								break;
							}
							listAdapter.setCheckedObjects(checkedObjects);
						}
					}, new OnObjectLongClickListener() {

						@Override
						public boolean onObjectLongClick(View view, ObjectGridAdapter listAdapter, int position) {
							// The long click is consumed with no action.
							return true;
						}
					});
			recyclerView.setAdapter(listAdapter);
			// markSelection is true, so this load is never discarded, checks every object on a
			// fresh start and makes the list visible.
			refreshCursor(sortMode, shouldShowThumbnails(), true);
		}		
	}

	private boolean shouldShowThumbnails() {
		return PhotoMapPreferences.showThumbnails(PreferenceManager.getDefaultSharedPreferences(this));
	}

	private int calculateColumns(Point size) {
		// Target cell of 110 dp; at density 2.625 this is 288.75 + 0.5 = 289.25, truncated to 289
		// px.
		int cellWidth = (int) (110 * getResources().getDisplayMetrics().density + 0.5f);
		int columns;
		int lowWatermark = 2;
		int highWatermark = 6;
		// In landscape only the list's share of the width is used, capped at 6 columns; 2340 px
		// with a map weight of 0.4 gives 1404 / 289 = 4 columns.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			float mapSizeInv = 1.0f - mapSize;
			columns = (int) (size.x * mapSizeInv / cellWidth);
			if (columns > highWatermark) {
				columns = highWatermark;
			}
		} else {
			// In portrait the full width is used, capped at 4 columns; 1080 / 289 = 3 columns.
			columns = size.x / cellWidth;
			if ((size.x / cellWidth) > 4) {
				columns = 4;
			}
		}
		// Both orientations are raised to at least 2 columns.
		if (columns < lowWatermark) {
			columns = lowWatermark;
		}

		return columns;
	}

	private boolean shouldShowTitles() {
		return PhotoMapPreferences.showTitles(PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	public void onPhotoHeightChanged(int photoHeight) {
	}

	@Override
	public void onPhotosPerLineChanged(int photosPerLine) {
	}

	private boolean shouldShowCounts() {
		return PhotoMapPreferences.showCounts(PreferenceManager.getDefaultSharedPreferences(this));
	}

	private void refreshCursor(final int sortMode, final boolean filter, final boolean markSelection) {
		// The stamp is stored in the field and kept locally; a newer call overwrites the field,
		// which marks this call as outdated.
		final long requestTime = lastRefreshTime = SystemClock.elapsedRealtime();
		new Thread("RefreshCursor") {
			@Override
			public void run() {
				final SortableObjectCursor sortedCursor = new SortableObjectCursor((ObjectCursor) getService()
						.getObjectService().getFolderCursor(objectFolder, filter));
				// Refreshes without marking are dropped when outdated, and this is checked before
				// sorting, after sorting and again on the UI thread; marking refreshes are always
				// applied.
				if (markSelection == false && requestTime != lastRefreshTime) {
					// Discard cursor and return
					sortedCursor.close();
					return;
				}
				// Modes 0 and 9 sort the same way; any value not listed, such as 7, leaves the
				// cursor in the folder's order.
				switch (sortMode) {
				case 0:
					sortedCursor.sort(new DateSortOrder(false, TimeZone.getDefault()));
					break;
				case 1:
					sortedCursor.sort(new DateSortOrder(true, TimeZone.getDefault()));
					break;
				case 2:
					// When the service is gone, the geo sort runs with a null place resolver.
					if (getService() != null) {
						sortedCursor.sort(new GeoSortOrder(getService().getPlaceResolver(), true));
					} else {
						sortedCursor.sort(new GeoSortOrder(null, true));
					}
					break;
				case 3:
					if (getService() != null) {
						sortedCursor.sort(new GeoSortOrder(getService().getPlaceResolver(), false));
					} else {
						sortedCursor.sort(new GeoSortOrder(null, false));
					}
					break;
				case 4:
					sortedCursor.sort(new TitleSortOrder(true));
					break;
				case 5:
					sortedCursor.sort(new TitleSortOrder(false));
					break;
				case 6:
					sortedCursor.sort(new SizeSortOrder(false));
					break;
				case 8:
					sortedCursor.sort(new TypeSortOrder(false));
					break;
				case 9:
					sortedCursor.sort(new DateSortOrder(false, TimeZone.getDefault()));
					break;
				}

				if (markSelection == false && requestTime != lastRefreshTime) {
					// Discard cursor and return
					sortedCursor.close();
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (markSelection == false && requestTime != lastRefreshTime) {
							// Discard cursor and return
							sortedCursor.close();
							return;
						}
						// Set cursor of list adapter
						RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
						final ObjectGridAdapter adapter = ((ObjectGridAdapter) recyclerView
								.getAdapter());
						adapter.setCursor(sortedCursor);
						if (markSelection) {
							Log.d("ShareActivity", "Marking objects: " + sortedCursor.getCount());
							// Every object is checked only on a fresh start; after recreation the
							// restored selection is kept.
							if (initialLoad == true) {
								sortedCursor.moveToPosition(-1);
								synchronized (checkedObjects) {
									while (sortedCursor.moveToNext()) {
										checkedObjects.add(sortedCursor.getObjectId());
									}
								}
							}
							adapter.setCheckedObjects(checkedObjects);
							// The map is rebuilt from the now-marked selection, without the
							// geo-logging layer in this pass.
							updateMap(false);
						}
						switch (sortMode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
							// The adapter receives the sort mode only for the values handled
							// above.
							adapter.setSortMode(sortMode);
							break;
						}
						updateSubtitle();
						adapter.notifyDataSetChanged();
						if (markSelection) {
							recyclerView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Shows the total number of objects in the adapter's cursor, or 0 without a cursor; click
	 * handling later replaces it with the checked count.
	 */
	private void updateSubtitle() {
		int count = 0;
		ObjectGridAdapter adapter = (ObjectGridAdapter) ((RecyclerView) findViewById(R.id.recyclerView))
				.getAdapter();
		if (adapter.getCursor() != null) {
			count = adapter.getCursor().getCount();
		}
		// Update action bar subtitle only if something has changed
		String subtitle = Integer.toString(count);
		if (count == 1) {
			subtitle += " " + getResources().getString(R.string.part_object);
		} else {
			subtitle += " " + getResources().getString(R.string.part_objects);
		}
		ActionBar actionBar = getActionBar();
		// The subtitle is set only when the text differs from the current one.
		if (!subtitle.equals(actionBar.getSubtitle())) {
			actionBar.setSubtitle(subtitle);
		}
	}

	private MapLayer getPhotoLayer() {
		MapLayer result = dataLayers.get("Photos");
		// The path layer is created only while paths are shown and a marker source exists; once
		// cached, it is kept and merely hidden when the path is switched off.
		if (showPolylinePhotos) {
			if (result == null && markerSource != null) {
				result = new PhotoPathLayer(markerSource, getService().getObjectService());
				dataLayers.put("Photos", result);
			}
		}
		if (result != null) {
			result.setVisible(showPolylinePhotos);
		}

		return result;
	}	

	private MapLayer getDranoVioLayer() {
		MapLayer result = dataLayers.get("DranoVio");
		// Creation needs a connected geo-logging service and a folder; otherwise null is returned
		// until a later update.
		if (showGeoLogging) {
			if (result == null) {
				DranoVio dranoVio = dranoVioConnection.getDranoVio();
				if (dranoVio != null) {
					if (objectFolder != null) {
						result = new DranoVioLayer(objectFolder, dranoVio);
						dataLayers.put("DranoVio", result);
					}
				}
			}
		}
		if (result != null) {
			result.setVisible(showGeoLogging);
		}
		return result;
	}

	/**
	 * The two weights always add up to 1; for example, 0.4 gives the map 0.4 and the list 0.6.
	 */
	private void setMapWeight(float mapWeight) {
		View mapLayout = findViewById(R.id.map);
		View listLayout = findViewById(R.id.recyclerView);
		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listLayout.getLayoutParams();
		listParams.weight = 1.0f - mapWeight;
		listLayout.setLayoutParams(listParams);
		LinearLayout.LayoutParams mapParams = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
		mapParams.weight = mapWeight;
		mapLayout.setLayoutParams(mapParams);
	}

	@Override
	public void onPhotoChanged(int currentItem, Uri photoUri) {
		// Not interested in these events
	}

	@Override
	public void onPhotoSelected(int currentItem) {
	}

}
