/*
 * Shows a list of media objects from the object database in a swipeable gallery next to a map, and
 * marks the selected object on that map. The list is loaded, sorted and positioned on a background
 * thread, then handed to the gallery on the UI thread; each gallery selection queries the object
 * again, places a marker, fills the action bar, and triggers overlay rendering. The map arrives
 * asynchronously, so every map use either checks the map field or waits on getMapAsync. A refresh
 * timestamp discards stale list loads, and an atomic flag keeps overlay loads from overlapping.
 * Subclasses supply the time zone, date-based positions, sort direction, overlays, location writes
 * and caption saving.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.scan2.ScanServiceActivity;

import biz.pelterix.android.commons.video.VideoPlayerActivity;

import app.database.ObjectDatabase;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.brisario.android.commons.gallery.GalleryCallback;
import eu.brisario.android.commons.gallery.GalleryView;

import sorting.DateSortKey;
import sorting.DistanceSortKey;
import sorting.NameSortKey;
import sorting.SortedCursor;
import sorting.TimestampSortKey;

import app.browser2.FileUtils;

import app.database.cursor.MediaCursor;
import app.database.cursor.CursorHolder;

import app.maps.TileSource;

import app.storage.MediaUtils;

import app.filelist.PhotoFolder;

import app.metadata.ExifUtils;
import app.metadata.UriTextCallback;

import dialog.CaptionSaveListener;
import dialog.DeleteObjectDialogFragment;

import app.photomap.OverlayRenderer;

import cluster.ClusterItem;

import items.ListItem;

import location.LocationHelper;

import app.util.PathUtils;

import time.DateRange;

import resources.R;

import geo.GeoPoint2;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base for map-backed galleries; subclasses must implement the abstract hooks and get
 * marker-drag, caption-text and gallery callbacks through the implemented interfaces.
 */
abstract public class MapGalleryActivity extends ScanServiceActivity implements CaptionSaveListener,
		GalleryCallback, UriTextCallback, GoogleMap.OnMarkerDragListener
{

	/**
	 * Folder whose contents are listed; for a single opened file it stays null until
	 * refreshObjects builds one from the file's parent directory.
	 */
	private PhotoFolder	objectFolder;
	/**
	 * Gallery position of the current object; null until the gallery reports a selection, which
	 * makes getCurrentObject and getCurrentUri return null.
	 */
	private Integer		selectedIndex		= null;
	/**
	 * Selects the sort key in refreshObjects, values 0 to 6; any other value keeps the database
	 * query order.
	 */
	private int			sortMode;
	/**
	 * Object to select on the first load: a ClusterItem from extras or saved state, or a File for
	 * ACTION_VIEW; consumed and cleared in onServiceBound.
	 */
	private Object		objectReference;

	/**
	 * Null until a getMapAsync callback delivers the map; three different callbacks assign it.
	 */
	protected GoogleMap	map					= null;
	/**
	 * Rebuilt from the shared cursor holder on every accepted refresh result.
	 */
	private ObjectAdapter	objectAdapter		= null;
	/**
	 * Weight of the bottom frame; 0 collapses it and is never persisted by setMapWeight.
	 */
	protected float		mapWeight;
	protected boolean	captionVisible		= true;
	protected boolean	useDateMarker		= true;
	/**
	 * Description type of the current object; type 3 makes the marker draggable and starts the
	 * caption read, type 5 shows the player button.
	 */
	protected Short		objectType			= null;
	/**
	 * Set per selection before the marker is placed, because updateMarkerIcon only recolors
	 * markers of objects without stored coordinates.
	 */
	protected boolean	hasLocation			= false;
	/**
	 * Reused across refreshes by swapping its cursor, so only one result cursor stays open; closed
	 * in onDestroy.
	 */
	protected CursorHolder	cursorHolder = null;
	private Date		objectDate			= null;
	private Marker		marker				= null;
	private ObjectDatabase	database			= null;

	/**
	 * Written on the UI thread and read by refresh threads; each refresh stamps it and any older
	 * run that sees a different value closes its cursor and stops.
	 */
	private volatile long	refreshTimestamp	= 0;

	/**
	 * True while an overlay thread runs; calls that arrive meanwhile are dropped, not queued.
	 */
	private final AtomicBoolean	mapObjectsLoading	= new AtomicBoolean(false);

	protected TileOverlay	tileOverlay			= null;

	/**
	 * The service class is passed to the scan-service base together with a fixed second argument.
	 */
	public MapGalleryActivity(final Class<?> service)
	{
		super(service, 1);
	}

	/**
	 * Keeps at most one marker by removing the old one first, and requires a non-null map. A
	 * stored location wins; otherwise, if date markers are enabled, the subclass derives a
	 * position from the date, and a null result means no marker. The camera pans to the marker
	 * with newLatLng, keeping the current zoom.
	 */
	private void placeMarker(final GeoPoint2 location, final Short type, final Date date)
	{
		removeMarker();
		final boolean draggable = type != null && type.shortValue() == 3;
		LatLng measuredLocation = null;
		if (location != null)
		{
			final LatLng photoLocation = new LatLng(location.getLatitude(), location.getLongitude());
			marker = map.addMarker(new MarkerOptions().position(photoLocation).draggable(draggable).title(getString(R.string.marker_title)).snippet(photoLocation.latitude + ", " + photoLocation.longitude));
			measuredLocation = photoLocation;
		}
		else if (useDateMarker)
		{
			final LatLng markerOnly = getPositionForDate(date);
			measuredLocation = markerOnly;
			if (markerOnly != null)
			{
				marker = map.addMarker(new MarkerOptions().position(markerOnly).draggable(draggable).title(getString(R.string.marker_title)).snippet(markerOnly.latitude + ", " + markerOnly.longitude));
				// Recolored so a date-derived marker can be told apart from one at stored
				// coordinates.
				updateMarkerIcon();
			}
		}
		if (measuredLocation != null)
		{
			map.animateCamera(CameraUpdateFactory.newLatLng(measuredLocation));
		}
	}

	/**
	 * Used by the deferred map callback in onSizeChanged; it reads objectType and objectDate when
	 * the map arrives, not when the request was made.
	 */
	private void setMapAndPlace(final GeoPoint2 location, final GoogleMap newMap)
	{
		map = newMap;
		placeMarker(location, objectType, objectDate);
	}

	@Override
	public void onTextLoaded(final Uri file, final String text)
	{
		// Caption text arrives on a background thread, so the view update is posted to the UI
		// thread.
		runOnUiThread(() -> showCaption(file, text));
	}

	private void showCaption(final Uri file, final String text)
	{
		// Drops text for an object the user has already swiped away from; also covers a null
		// current URI, because file is the receiver.
		if (file.equals(getCurrentUri()))
		{
			((TextView) findViewById(R.id.text)).setText(text);
			findViewById(R.id.accept).setVisibility(View.VISIBLE);
		}
	}

	public abstract void saveCaption(Uri file, String description);

	/**
	 * Same as setMapAndPlace, but with the values captured by refreshMap's query instead of the
	 * current fields.
	 */
	private void placeMarkerOnMap(final GeoPoint2 location, final Short type, final Date date, final GoogleMap newMap)
	{
		map = newMap;
		placeMarker(location, type, date);
	}

	protected void updateTitle(final int index, final TimeZone timeZone, final Date date, final String place, final String country)
	{
		// Landscape uses a long date and time and prefixes the position; portrait uses a short
		// date with medium time, all in the given time zone.
		final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		DateFormat f;
		String title;
		if (date != null)
		{
			if (landscape)
			{
				f = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
			}
			else
			{
				f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			}
			f.setTimeZone(timeZone);
			title = f.format(date);
		}
		else
		{
			title = getResources().getString(R.string.nodate);
		}
		String subtitle = null;
		// Subtitle rules, for example: both null gives the no-address text; "Lyon" and "France"
		// give "Lyon, France"; null and "France" give "France"; "Lyon" and null give "Lyon"; an
		// empty place with a null country falls through to "".
		if (place == null && country == null)
		{
			subtitle = getResources().getString(R.string.noaddress);
		}
		else if ((place != null && !place.isEmpty()) && (country != null && !country.isEmpty()))
		{
			subtitle = place + ", " + country;
		}
		else if (place == null && (country != null && !country.isEmpty()))
		{
			subtitle = country;
		}
		else if ((place != null && !place.isEmpty()) && country == null)
		{
			subtitle = place;
		}
		else
		{
			subtitle = "";
		}

		final ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			// update texts
			final int count = objectAdapter.getCount();
			if (!landscape)
			{
				ab.setTitle(title);
			}
			else
			{
				// Position is one-based, so index 4 in a list of 12 shows "5/12: " before the
				// date.
				ab.setTitle((index + 1) + "/" + count + ": " + title);
			}
			ab.setSubtitle(subtitle);
		}
	}

	/**
	 * Reads the current object from the database again and repositions its marker, for example
	 * after its location changed. It does nothing before the map fragment exists or an object is
	 * selected, removes the marker when the row is gone, and closes the cursor on both paths.
	 */
	protected void refreshMap()
	{
		final SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		// do not do anything at early stage
		if (mapFragment == null)
		{
			return;
		}
		final ClusterItem reference = getCurrentObject();
		if (reference == null)
		{
			return;
		}

		final MediaCursor media = database.queryObjectByKey(reference);
		if (media.moveToFirst())
		{
			final GeoPoint2 location = media.getLatLng();
			final Short type = media.getDescriptionType();
			final Date date = media.getDate(getTimeZone());
			media.close();
			if (map != null)
			{
				placeMarker(location, type, date);
			}
			else
			{
				// The map is not ready yet, so the queried values are captured into the callback.
				mapFragment.getMapAsync((newMap) -> placeMarkerOnMap(location, type, date, newMap));
			}
		}
		else
		{
			removeMarker();
			media.close();
		}
	}

	/**
	 * Does nothing until the map exists, and getAndSet lets only one load run at a time.
	 */
	protected void addMapObjects(final boolean create, final boolean focus)
	{
		if (map == null)
		{
			return;
		}

		if (mapObjectsLoading.getAndSet(true))
		{
			return;
		}
		// Computed on the calling thread before the worker starts, since it reads activity fields.
		final DateRange timeRange = getTimeRange();
		new Thread("Map Object Adder")
		{
			private void updateOverlay(final OverlayRenderer mapObject, final CountDownLatch sync)
			{
				mapObject.updateOnMap(map);
				sync.countDown();
			}

			// Options are applied off the UI thread, while each updateOnMap is posted to the UI
			// thread. The latch counts one per renderer, so the flag is cleared only after every
			// posted update has run. An empty collection gives a zero latch, and await returns at
			// once.
			public void run()
			{
				final Collection<OverlayRenderer> mapObjects = getMapObjects();
				final CountDownLatch sync = new CountDownLatch(mapObjects.size());
				for (final OverlayRenderer mapObject : mapObjects)
				{
					mapObject.applyOptions(getMapType(), create, focus, timeRange);
					runOnUiThread(() -> updateOverlay(mapObject, sync));
				}
				try
				{
					sync.await();
				}
				catch (final InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
				mapObjectsLoading.set(false);
			}
		}.start();
	}

	/**
	 * Only affects markers of objects without stored coordinates: cyan on satellite and hybrid
	 * maps, violet on other types.
	 */
	protected void updateMarkerIcon()
	{
		if (marker != null && hasLocation == false)
		{
			float markerColor;
			final int mapType = getMapType();
			if (mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID)
			{
				markerColor = BitmapDescriptorFactory.HUE_CYAN;
			}
			else
			{
				markerColor = BitmapDescriptorFactory.HUE_VIOLET;
			}
			marker.setIcon(BitmapDescriptorFactory.defaultMarker(markerColor));

		}
	}

	/**
	 * A missing marker clears the stored location by passing null to updateLocation.
	 */
	protected void saveMarkerPosition()
	{
		final Uri uri = getCurrentUri();
		final LatLng position = getMarkerPosition();
		if (position == null)
		{
			updateLocation(uri, null);
		}
		else
		{
			updateLocation(uri, new GeoPoint2(position.latitude, position.longitude));
		}
	}

	/**
	 * Adds a marker at the camera centre only when none exists; needs a ready map, and it is
	 * draggable only for description type 3.
	 */
	protected void addMarkerAtCamera()
	{
		if (marker == null)
		{
			boolean draggable = false;
			if (objectType != null && objectType.shortValue() == 3)
			{
				draggable = true;
			}
			final LatLng position = map.getCameraPosition().target;
			marker = map.addMarker(new MarkerOptions().position(position).draggable(draggable).title(getString(R.string.marker_title)).snippet(position.latitude + ", " + position.longitude));
		}
	}

	/**
	 * The list load needs the bound service, so it starts here. objectReference is cleared so
	 * later binds keep the user's selection instead of jumping back to it.
	 */
	@Override
	public void onServiceBound()
	{
		refreshObjects(objectReference);
		objectReference = null;
		findViewById(R.id.player).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final Uri uri = getCurrentUri();
				if (uri != null)
				{
					// Local files go through MediaUtils; any other URI is handed to the video
					// player as a string extra.
					if (uri.getScheme().equals("file"))
					{
						MediaUtils.openFile(MapGalleryActivity.this, new File(uri.getPath()));
					}
					else
					{
						final Intent videoPlayer = new Intent(MapGalleryActivity.this, VideoPlayerActivity.class);
						videoPlayer.putExtra("uri", uri.toString());
						startActivity(videoPlayer);
					}
				}
			}
		});
	}

	/**
	 * Serves as the gallery's selection handler. It ignores calls before the first adapter exists,
	 * clears caption state from the previous object, and reads the selected object's type,
	 * location and date. It then places the marker, directly or once the map arrives, updates the
	 * title and the delete, share and player buttons, and finally refreshes overlays.
	 */
	@Override
	public void onSizeChanged(final int width, final int index)
	{
		if (objectAdapter == null)
		{
			return;
		}
		selectedIndex = index;
		findViewById(R.id.accept).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.text)).setText(null);
		final ClusterItem reference = objectAdapter.getReference(index);
		final MediaCursor media = database.queryObjectByKey(reference);
		if (media.moveToFirst())
		{
			objectType = media.getDescriptionType();
			hasLocation = media.getLatLng() != null;
			final GeoPoint2 latLng = media.getLatLng();
			final TimeZone timeZone = getTimeZone();
			objectDate = media.getDate(timeZone);
			final SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			if (mapFragment != null)
			{
				if (map != null)
				{
					placeMarker(latLng, objectType, objectDate);
				}
				else
				{
					// The deferred callback reads objectType and objectDate as fields when the map
					// arrives.
					mapFragment.getMapAsync((newMap) -> setMapAndPlace(latLng, newMap));
				}
			}
			updateTitle(index, timeZone, objectDate, media.getPlace(), media.getCountry());
			final Uri uri = objectAdapter.getUri(index);
			if (uri == null)
			{
				findViewById(R.id.delete).setVisibility(View.INVISIBLE);
				findViewById(R.id.share).setVisibility(View.INVISIBLE);
			}
			else
			{
				findViewById(R.id.delete).setVisibility(View.VISIBLE);
				String scheme = uri.getScheme();
				// Sharing is hidden for URIs without a scheme and for the listed remote schemes;
				// delete stays visible for them.
				if (scheme == null || scheme.equals("dbx") || scheme.equals("smb") || scheme.equals("onedrv")
						|| scheme.equals("gdrive") || scheme.equals("ftp"))
				{
					findViewById(R.id.share).setVisibility(View.INVISIBLE);
				}
				else
				{
					findViewById(R.id.share).setVisibility(View.VISIBLE);
				}
				if (objectType != null && objectType.shortValue() == 3)
				{
					// Embedded text is read off the UI thread; it returns through onTextLoaded and
					// is shown only if this object is still current.
					new Thread("IPTCCaptionAbstract")
					{
						public void run()
						{
							ExifUtils.readTextAndNotify(MapGalleryActivity.this, uri, MapGalleryActivity.this);
						}
					}.start();
				}
			}
		}
		else
		{
			findViewById(R.id.delete).setVisibility(View.INVISIBLE);
			findViewById(R.id.share).setVisibility(View.INVISIBLE);
			final ActionBar ab = getSupportActionBar();
			if (ab != null)
			{
				// update texts
				ab.setTitle("");
				ab.setSubtitle("");
			}
			objectType = null;
			hasLocation = false;
			media.close();
			return;
		}
		findViewById(R.id.player).setVisibility(objectType != null && objectType.shortValue() == 5 ? View.VISIBLE : View.INVISIBLE);
		media.close();
		// Overlays are refreshed without recreating or refocusing them.
		addMapObjects(false, false);
	}

	protected LatLng getMarkerPosition()
	{
		if (marker == null)
		{
			return null;
		}
		return marker.getPosition();
	}

	/**
	 * Closes the shared cursor and releases the database instance obtained in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (cursorHolder != null)
		{
			cursorHolder.closeCursor();
		}
		ObjectDatabase.release();
	}

	protected abstract Collection<OverlayRenderer> getMapObjects();

	/**
	 * Drag start and drag progress need no handling; only the drop is acted on.
	 */
	@Override
	public void onMarkerDragStart(final Marker marker)
	{
	}

	@Override
	public void onMarkerDrag(final Marker marker)
	{
	}

	/**
	 * Compares the drop point with the stored location by exact coordinate equality; an object
	 * without a stored location always prompts. Only the positive button saves, through
	 * saveMarkerPosition and updateLocation, and cancelling leaves the marker where it was
	 * dropped.
	 */
	@Override
	public void onMarkerDragEnd(final Marker marker)
	{
		final MediaCursor cursor = database.queryObjectByKey(getCurrentObject());
		if (cursor.moveToFirst())
		{
			final GeoPoint2 objectLocation = cursor.getLatLng();
			final LatLng moveLocation = getMarkerPosition();
			if (objectLocation == null || objectLocation.getLatitude() != moveLocation.latitude || objectLocation.getLongitude() != moveLocation.longitude)
			{
				final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.dlgTitle).setMessage(R.string.dlgMessage).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialogInterface, final int buttonId)
					{
						if (buttonId == DialogInterface.BUTTON_POSITIVE)
						{
							saveMarkerPosition();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create().show();
			}
		}
		cursor.close();
	}

	/**
	 * Prefers the folder's own range. Otherwise it uses the calendar day of the current object's
	 * date in the subject time zone, for example 14:30 becomes 00:00:00.000 to 23:59:59.999 of
	 * that day. Returns null when neither source exists.
	 */
	protected DateRange getTimeRange()
	{
		final TimeZone timeZone = getTimeZone();
		DateRange timeRange = null;
		if (objectFolder != null)
		{
			timeRange = FileUtils.getTimeRange(objectFolder, timeZone);
		}
		if (timeRange == null && objectDate != null)
		{
			GregorianCalendar day = new GregorianCalendar(timeZone);
			day.setTime(objectDate);
			day.set(GregorianCalendar.HOUR_OF_DAY, 0);
			day.set(GregorianCalendar.MINUTE, 0);
			day.set(GregorianCalendar.SECOND, 0);
			day.set(GregorianCalendar.MILLISECOND, 0);
			final GregorianCalendar nextDay = (GregorianCalendar) day.clone();
			// Adding a calendar day rather than fixed milliseconds keeps the range correct on days
			// with a daylight-saving shift.
			nextDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
			timeRange = new DateRange(day.getTimeInMillis(), nextDay.getTimeInMillis() - 1);
		}
		return timeRange;
	}

	protected int getMapType()
	{
		// Read from this activity's private preferences; normal when unset.
		return getPreferences(Context.MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
	}

	protected abstract TimeZone getTimeZone();

	protected abstract LatLng getPositionForDate(Date date);

	protected abstract boolean isReverseOrder();

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		database = ObjectDatabase.getInstance(this);
		final Intent parameters = getIntent();
		if (parameters == null)
		{
			finish();
			return;
		}
		// Restored state supplies only the selection, while folder and sort mode still come from
		// the launching intent's extras.
		if (savedInstanceState != null && savedInstanceState.getSerializable("objectReference") instanceof ClusterItem)
		{
			final Bundle extras = parameters.getExtras();
			objectReference = savedInstanceState.getSerializable("objectReference");
			objectFolder = (PhotoFolder) extras.getSerializable("objectFolder");
			sortMode = extras.getInt("sortMode");
		}
		else if (Intent.ACTION_VIEW.equals(parameters.getAction()))
		{
			// A viewed file is opened by its path; the folder is derived later from its parent
			// during the refresh.
			final Uri data = parameters.getData();
			objectReference = new File(data.getPath());
			objectFolder = null;
			sortMode = 0;
		}
		else
		{
			final Bundle extras = parameters.getExtras();
			objectReference = extras.getSerializable("objectReference");
			objectFolder = (PhotoFolder) extras.getSerializable("objectFolder");
			sortMode = extras.getInt("sortMode");
		}
		// Window features must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.map_gallery);

		final SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(final GoogleMap newMap)
			{
				map = newMap;
				final UiSettings settings = newMap.getUiSettings();
				settings.setAllGesturesEnabled(true);
				settings.setMyLocationButtonEnabled(false);

				// Types 5 and 6 are shown as normal maps; an unlisted value leaves the map's
				// default type. Every listed branch clears any custom tile overlay.
				switch (getMapType())
				{
					case GoogleMap.MAP_TYPE_HYBRID:
						newMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						newMap.resetMinMaxZoomPreference();
						applyTileProvider(null);
						break;
					case GoogleMap.MAP_TYPE_NORMAL:
					case 5:
					case 6:
						newMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						newMap.resetMinMaxZoomPreference();
						applyTileProvider(null);
						break;
					case GoogleMap.MAP_TYPE_NONE:
						newMap.setMapType(GoogleMap.MAP_TYPE_NONE);
						newMap.resetMinMaxZoomPreference();
						applyTileProvider(null);
						break;
					case GoogleMap.MAP_TYPE_SATELLITE:
						newMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						newMap.resetMinMaxZoomPreference();
						applyTileProvider(null);
						break;
					case GoogleMap.MAP_TYPE_TERRAIN:
						newMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						newMap.resetMinMaxZoomPreference();
						applyTileProvider(null);
						break;
				}
				// Fallback zoom is the maximum minus 7, clamped at 0, for example 21 gives 14; it
				// applies only when no zoom was saved by onPause.
				float maxZoom = newMap.getMaxZoomLevel() - 7f;
				maxZoom = maxZoom < 0 ? 0 : maxZoom;
				final SharedPreferences configuration = getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE);
				final CameraPosition lastCameraPosition = new CameraPosition(new LatLng(configuration.getFloat("latitude", 0f),
					configuration.getFloat("longitude", 0f)), configuration.getFloat("zoom", maxZoom),
					configuration.getFloat("tilt", 0f), configuration.getFloat("bearing", 0f));
				newMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
				newMap.setOnMarkerDragListener(MapGalleryActivity.this);
				// First overlay load, with creation and camera focus, once the map exists.
				addMapObjects(true, true);
				invalidateOptionsMenu();
			}

		});

		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				// The dialog receives the current object, which is null before any selection.
				DeleteObjectDialogFragment.newInstance(getCurrentObject()).show(getSupportFragmentManager(), "Delete Object Dialog");
			}
		});
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, getCurrentUri());
				startActivity(Intent.createChooser(share, getResources().getString(R.string.share_title)));
			}
		});
		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String text = ((TextView) findViewById(R.id.text)).getText().toString();
				saveCaption(getCurrentUri(), text);
			}
		});
		// A plain click collapses the bottom frame by setting its weight to 0.
		final View rs = findViewById(R.id.resize);
		rs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				mapWeight = 0f;
				setMapWeight(mapWeight);
				MapGalleryActivity.this.invalidateOptionsMenu();
			}
		});
		// Drag resizing along the axis picked at ACTION_DOWN, horizontal in landscape and vertical
		// otherwise. It returns true, so every event is consumed here and clicks are fired only by
		// performClick.
		rs.setOnTouchListener(new View.OnTouchListener()
		{
			private float startX, startY;
			private float startTopSize, startBottomSize;
			private boolean leftRight;
			private boolean pressed;

			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				final float curX = event.getRawX();
				final float curY = event.getRawY();
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						leftRight = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
						startX = event.getRawX();
						startY = event.getRawY();
						final View top = findViewById(R.id.topContainer);
						final View bottom = findViewById(R.id.bottomFrame);
						if (leftRight)
						{
							startTopSize = top.getWidth();
							startBottomSize = bottom.getWidth();
						}
						else
						{
							startTopSize = top.getHeight();
							startBottomSize = bottom.getHeight();
						}
						pressed = true;
						break;
					case MotionEvent.ACTION_UP:
						if (pressed)
						{
							v.performClick();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						float diff;
						if (leftRight)
						{
							diff = curX - startX;
						}
						else
						{
							diff = curY - startY;
						}
						// The drag distance moves size from the top view to the bottom one; for
						// example, top 600, bottom 400 and a diff of 100 give 500 and 500, a
						// weight of 0.5, which is then clamped to 0.2 to 0.8.
						float topSize = startTopSize - diff;
						float bottomSize = startBottomSize + diff;
						float newWeight = bottomSize / (topSize + bottomSize);
						if (newWeight < 0.2)
						{
							newWeight = 0.2f;
						}
						else if (newWeight > 0.8)
						{
							newWeight = 0.8f;
							// avoids to create event on click at end of drag
							pressed = false;
						}
						final int newPercent = (int) (newWeight * 100);
						final int oldPercent = (int) (mapWeight * 100);
						// Only whole-percent changes re-layout, and any resize clears pressed so
						// the release does not also collapse the frame.
						if (newPercent != oldPercent)
						{
							// avoids to create event on click at end of drag
							pressed = false;
							mapWeight = newWeight;
							setMapWeight(mapWeight);
						}
						break;

				}
				return true;
			}
		});
		// Applies the initial weight, then registers for gallery callbacks.
		setMapWeight(mapWeight);
		((GalleryView) findViewById(R.id.gallery)).addListener(this);
		setCaptionVisible(captionVisible);
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Saves the camera under the keys onMapReady reads back, so the next start reopens the same
	 * view.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (map != null)
		{
			final CameraPosition position = map.getCameraPosition();
			getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE).edit().putFloat("bearing", position.bearing)
				.putFloat("latitude", (float) position.target.latitude).putFloat("longitude", (float) position.target.longitude)
				.putFloat("tilt", position.tilt).putFloat("zoom", position.zoom).apply();
		}
	}

	/**
	 * Saves the object itself rather than the index, so a restore reselects it even if the list
	 * order changed.
	 */
	protected void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (selectedIndex != null)
		{
			bundle.putSerializable("objectReference", objectAdapter.getReference(selectedIndex.intValue()));
		}
	}

	/**
	 * Stamps this request, then on a worker thread builds the folder for a single file, queries
	 * and sorts the list, and finds the start position. After each costly step it checks the stamp
	 * and abandons the work if a newer refresh began.
	 */
	protected void refreshObjects(final Object reference)
	{
		final boolean order = isReverseOrder();
		final int sort = sortMode;
		final long timestamp = SystemClock.elapsedRealtime();
		refreshTimestamp = timestamp;
		final Object select = reference;

		new Thread("Refresh")
		{
			// Runs on the UI thread. Stale results are closed, and an empty list finishes the
			// activity. Without a requested object the previous selection is kept; an index past
			// the end is clamped to the last row, so selection 7 in a list of five becomes 4.
			private void showResult(final long requestTime, final SortedCursor cursor, final Object nextFile, final int initial)
			{
				if (requestTime != refreshTimestamp)
				{
					cursor.close();
					return;
				}
				if (cursor.getCount() == 0)
				{
					cursor.close();
					MapGalleryActivity.this.finish();
					return;
				}
				int index;
				if (nextFile == null)
				{
					if (selectedIndex != null)
					{
						index = selectedIndex.intValue();
					}
					else
					{
						index = 0;
					}
				}
				else
				{
					index = initial;
				}
				if (index < cursor.getCount())
				{
					cursor.moveToPosition(index);
				}
				else
				{
					cursor.moveToLast();
				}
				final int initialPosition = cursor.getPosition();
				// Reusing the holder keeps references to it valid while the previous cursor is
				// replaced.
				if (cursorHolder != null)
				{
					cursorHolder.replaceCursor(cursor);
				}
				else
				{
					cursorHolder = new CursorHolder(cursor);
				}
				objectAdapter = new ObjectAdapter(cursorHolder, database);
				((GalleryView) findViewById(R.id.gallery)).setMedia(objectAdapter, initialPosition);
				// Overlays are recreated for the new list but the camera is not refocused.
				addMapObjects(true, false);
			}

			public void run()
			{
				File firstFile = null;
				if (select instanceof File)
				{
					try
					{
						// The canonical path is used when resolvable; on failure the path as given
						// is kept.
						firstFile = ((File) select).getCanonicalFile();
					}
					catch (IOException e)
					{
						firstFile = (File) select;
					}
					try
					{
						getService().refreshFile(firstFile);
					}
					catch (final IOException e)
					{
					}
					// The trailing slash makes the parent URI a folder path for the listing query.
					final String lastPath = Uri.fromFile(firstFile.getParentFile()).toString() + "/";
					objectFolder = new PhotoFolder(1, lastPath, PathUtils.getFolderName(lastPath), 1, 0, null);
				}
				final SortedCursor cursor = new SortedCursor(database.queryListItem(objectFolder, order, getTimeZone()).getWrappedCursor());
				if (timestamp != refreshTimestamp)
				{
					cursor.close();
					return;
				}
				switch (sort)
				{
					case 0:
						cursor.sortBy(new DateSortKey(false, getTimeZone()));
						break;
					case 1:
						cursor.sortBy(new DateSortKey(true, getTimeZone()));
						break;
					case 2:
						cursor.sortBy(new DistanceSortKey(LocationHelper.getLocation(MapGalleryActivity.this), true));
						break;
					case 3:
						cursor.sortBy(new DistanceSortKey(LocationHelper.getLocation(MapGalleryActivity.this), false));
						break;
					case 4:
						cursor.sortBy(new NameSortKey(true));
						break;
					case 5:
						cursor.sortBy(new NameSortKey(false));
						break;
					case 6:
						cursor.sortBy(new TimestampSortKey(false));
						break;
				}
				if (timestamp != refreshTimestamp)
				{
					cursor.close();
					return;
				}
				int index = 0;
				// A ClusterItem is found by key. A File is matched by name only, the first match
				// wins, and with no match the index stays 0.
				if (select instanceof ClusterItem)
				{
					cursor.moveToKey((ClusterItem) select);
					index = cursor.getPosition();

				}
				else if (select instanceof File)
				{
					String lastFileName = ((File) select).getName();
					while (cursor.moveToNext())
					{
						if (lastFileName.equals(cursor.getDescription().getName()))
						{
							index = cursor.getPosition();
							break;

						}
					}
				}
				if (timestamp != refreshTimestamp)
				{
					cursor.close();
					return;
				}
				final int initialIndex = index;
				runOnUiThread(() -> showResult(timestamp, cursor, select, initialIndex));
			}
		}.start();

	}

	/**
	 * Null until both an adapter and a selection exist.
	 */
	protected ClusterItem getCurrentObject()
	{
		if (objectAdapter != null && selectedIndex != null)
		{
			return objectAdapter.getReference(selectedIndex.intValue());
		}
		return null;
	}

	protected Uri getCurrentUri()
	{
		if (objectAdapter != null && selectedIndex != null)
		{
			return objectAdapter.getUri(selectedIndex.intValue());
		}
		return null;
	}

	/**
	 * Safe to call repeatedly; the field is nulled so hasMarker and getMarkerPosition report no
	 * marker.
	 */
	protected void removeMarker()
	{
		if (marker != null)
		{
			marker.remove();
			marker = null;
		}
	}

	protected abstract void updateLocation(Uri uri, GeoPoint2 location);

	protected abstract void setCaptionText(Spanned attribution);

	protected boolean hasMarker()
	{
		return marker != null;
	}

	protected ListItem getFolder()
	{
		return objectFolder;
	}

	protected void setCaptionVisible(final boolean visible)
	{
		final View rs = findViewById(R.id.text);
		if (visible)
		{
			// INVISIBLE keeps the caption's layout space, so hiding it does not shift the other
			// views.
			rs.setVisibility(View.VISIBLE);
		}
		else
		{
			rs.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * @param weight Weight of the bottom frame [0...1], the top container gets the rest; only positive weights are saved
	 */
	protected void setMapWeight(final float weight)
	{
		// A weight of 0, the collapsed state, is not stored, so getMapSize keeps the last positive
		// value.
		if (weight > 0)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putFloat("prefMapSize", weight).apply();
		}
		final View top = findViewById(R.id.topContainer);
		final View bottom = findViewById(R.id.bottomFrame);

		LinearLayout.LayoutParams paramsTop = (LinearLayout.LayoutParams) top.getLayoutParams();
		paramsTop.weight = 1 - weight;
		top.setLayoutParams(paramsTop);
		LinearLayout.LayoutParams paramsBot = (LinearLayout.LayoutParams) bottom.getLayoutParams();
		paramsBot.weight = weight;
		bottom.setLayoutParams(paramsBot);
		GalleryView gallery = ((GalleryView) findViewById(R.id.gallery));
		// Moving the gallery to its current index again re-aligns it after its size changed.
		gallery.moveTo(gallery.getCurrentIndex());
	}

	protected float getMapSize()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 0.375 when nothing was saved.
		return prefs.getFloat("prefMapSize", (float) (1.5 / 4));
	}

	protected void setMapType(final int mapType)
	{
		// Only stored; the map picks it up in onMapReady.
		getPreferences(MODE_PRIVATE).edit().putInt("mapType", mapType).apply();
	}

	/**
	 * Keeps at most one tile overlay by removing the previous one first. A null source clears the
	 * attribution caption; otherwise the overlay is placed at z-index -1 below other overlays and
	 * the caption shows the source's attribution. Requires a ready map when a source is given.
	 */
	protected void applyTileProvider(final TileSource source)
	{
		if (tileOverlay != null)
		{
			tileOverlay.remove();
			tileOverlay = null;
		}
		if (source == null)
		{
			setCaptionText(null);
		}
		else
		{
			final TileOverlayOptions overlay = new TileOverlayOptions().tileProvider(source).zIndex(-1);
			tileOverlay = map.addTileOverlay(overlay);
			setCaptionText(source.getAttribution());
		}
	}
}
