package eu.brisario.photomap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.browser2.FileUtils;
import app.clock.RecordStore;
import app.clock.TrackPoint;
import app.concurrent.NamedThreadFactory;
import app.dialogs.DelayDialogFragment;
import app.dialogs.FileOperationDialog;
import app.dialogs.MediaGalleryCleanupRunnable;
import app.dialogs.MediaGalleryRefreshRunnable;
import app.map.MapGalleryActivity;
import app.photomap.OverlayRenderer;
import app.photomap.TrackPolyline;
import app.storage.ScanListener;
import app.ui.SettingsPrefs;
import eu.brisario.android.commons.gallery.GalleryView;
import geo.GeoPoint2;
import items.ListItem;

/**
 * The gallery of photos and videos with a small map: swipe, caption, delete, share, video,
 * slideshow, rotate, details and the map's type, path and visibility. Opened with the extras
 * objectFolder, objectReference, sortMode and slideshow, or by ACTION_VIEW of a file. File
 * operations run in FileOperationDialog, which reports back through ScanListener.
 */
public class MediaGalleryActivity extends MapGalleryActivity implements ScanListener {
	/** Track points this far before and after a date place its estimated marker. */
	private static final long TRACK_WINDOW = 60L * 60L * 1000L;

	private boolean showPath;
	private boolean fullscreen = false;
	private boolean slideshowRunning = false;
	private ScheduledExecutorService slideshowExecutor = null;
	/** The path through the shown objects; made by the map loader once the rows are loaded. */
	private volatile TrackPolyline photoPath = null;

	public MediaGalleryActivity() {
		super(PhotoMapService.class);
	}

	/**
	 * Redraws the map overlays (the photo path) of the gallery.
	 */
	public static void refreshPhotoLayer(final MediaGalleryActivity activity) {
		activity.addMapObjects(true, false);
	}

	/**
	 * Shows the current object again after its file changed (caption, orientation): the image is
	 * decoded anew and the marker, title and caption are read again.
	 */
	public static void refreshAfterEdit(final MediaGalleryActivity activity) {
		final GalleryView gallery = activity.findViewById(R.id.gallery);
		if (gallery.getMediaSupplier() != null && gallery.getCurrentIndex() >= 0) {
			gallery.setMedia(gallery.getMediaSupplier(), gallery.getCurrentIndex());
		}
	}

	/**
	 * Reloads the rows after objects were moved, deleted or relocated; the gallery stays at the
	 * same position (or the last one) and closes when no object is left.
	 */
	public static void refreshAfterMove(final MediaGalleryActivity activity) {
		activity.refreshObjects(null);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Read before super.onCreate, which lays out the map pane and the caption from them.
		final SharedPreferences settings = getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE);
		captionVisible = settings.getBoolean("showCaption", true);
		showPath = settings.getBoolean("showPath", true);
		mapWeight = settings.getBoolean("mapVisible", true) ? getMapSize() : 0f;
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null && getIntent().getBooleanExtra("slideshow", false)) {
			startSlideshow();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopSlideshow();
		getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE).edit()
				.putBoolean("mapVisible", mapWeight > 0)
				.putBoolean("showCaption", captionVisible)
				.putBoolean("showPath", showPath)
				.apply();
	}

	@Override
	public void saveCaption(final Uri file, final String description) {
		showOperation(FileOperationDialog.newCaptionInstance(4, file, description));
	}

	@Override
	protected void updateLocation(final Uri uri, final GeoPoint2 location) {
		showOperation(FileOperationDialog.newLatLongInstance(5, uri, location));
	}

	private void showOperation(final DialogFragment dialog) {
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "File Operation Dialog");
	}

	@Override
	protected Collection<OverlayRenderer> getMapObjects() {
		final List<OverlayRenderer> objects = new ArrayList<>();
		if (photoPath == null && cursorHolder != null) {
			photoPath = new TrackPolyline(cursorHolder, getTimeZone());
		}
		if (photoPath != null) {
			photoPath.setVisible(showPath);
			objects.add(photoPath);
		}
		return objects;
	}

	/**
	 * The folder's own time zone (day and period folders), otherwise the one of the settings.
	 */
	@Override
	protected TimeZone getTimeZone() {
		final ListItem folder = getFolder();
		final TimeZone folderZone = folder == null ? null : FileUtils.getItemTimeZone(folder);
		return folderZone != null ? folderZone : SettingsPrefs.getTimeZone(PreferenceManager.getDefaultSharedPreferences(this));
	}

	/**
	 * Where the logged track was at the date: between the nearest logged positions before and
	 * after it (within an hour), linearly in time; the one nearest position when only one side
	 * has one; null without any.
	 */
	@Override
	protected LatLng getPositionForDate(final Date date) {
		if (date == null) {
			return null;
		}
		final long time = date.getTime();
		final List<TrackPoint> points;
		try {
			points = RecordStore.getInstance(this).readRange(time - TRACK_WINDOW, time + TRACK_WINDOW);
		} catch (final IOException e) {
			return null;
		}
		TrackPoint before = null;
		TrackPoint after = null;
		for (final TrackPoint point : points) {
			if (point.getTime() <= time) {
				before = point;
			} else {
				after = point;
				break;
			}
		}
		if (before == null && after == null) {
			return null;
		} else if (before == null) {
			return new LatLng(after.getLatitude(), after.getLongitude());
		} else if (after == null) {
			return new LatLng(before.getLatitude(), before.getLongitude());
		}
		final double f = (time - before.getTime()) / (double) (after.getTime() - before.getTime());
		return new LatLng(before.getLatitude() + f * (after.getLatitude() - before.getLatitude()),
				before.getLongitude() + f * (after.getLongitude() - before.getLongitude()));
	}

	/**
	 * The rows are the folder's objects in any order; sortMode orders them afterwards.
	 */
	@Override
	protected boolean isReverseOrder() {
		return false;
	}

	/**
	 * Shows the attribution of a tile overlay on the map, or hides it.
	 */
	@Override
	protected void setCaptionText(final Spanned attribution) {
		final TextView view = findViewById(R.id.attribution);
		if (attribution == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(attribution);
			view.setMovementMethod(LinkMovementMethod.getInstance());
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A single tap on the picture.
	 */
	@Override
	public void onUpdate() {
		toggleFullscreen();
	}

	private void toggleFullscreen() {
		fullscreen = !fullscreen;
		final ActionBar actionBar = getSupportActionBar();
		final View decor = getWindow().getDecorView();
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
			actionBar.hide();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
			actionBar.show();
		}
	}

	/**
	 * Moves to the next object every slideshow delay (settings, in seconds) until the last one.
	 */
	private void startSlideshow() {
		if (slideshowRunning) {
			return;
		}
		slideshowRunning = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final View decor = getWindow().getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		final long delay = SettingsPrefs.getSlideshowDelay(PreferenceManager.getDefaultSharedPreferences(this)) * 1000L;
		slideshowExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Slideshow"));
		slideshowExecutor.scheduleWithFixedDelay(() -> runOnUiThread(this::showNextSlide), delay, delay, TimeUnit.MILLISECONDS);
		invalidateOptionsMenu();
	}

	private void showNextSlide() {
		final GalleryView gallery = findViewById(R.id.gallery);
		// The rows may still be loading; the next tick tries again.
		if (!slideshowRunning || gallery.getMediaSupplier() == null) {
			return;
		}
		if (!gallery.moveTo(gallery.getCurrentIndex() + 1)) {
			stopSlideshow();
		}
	}

	private void stopSlideshow() {
		if (!slideshowRunning) {
			return;
		}
		slideshowRunning = false;
		slideshowExecutor.shutdownNow();
		slideshowExecutor = null;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A tap may have made the gallery fullscreen meanwhile; it stays so.
		if (!fullscreen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			final View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		invalidateOptionsMenu();
	}

	/**
	 * The next EXIF orientation after a quarter turn clockwise; mirrored images stay mirrored.
	 */
	static short rotateClockwise(final Short orientation) {
		switch (orientation == null ? 1 : orientation) {
			case 6: return 3;
			case 3: return 8;
			case 8: return 1;
			case 2: return 7;
			case 7: return 4;
			case 4: return 5;
			case 5: return 2;
			default: return 6;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.media_gallery, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean mapVisible = mapWeight > 0;
		final boolean hasObject = getCurrentUri() != null;
		menu.findItem(R.id.menu_slideshow).setVisible(!slideshowRunning);
		menu.findItem(R.id.menu_slideshow_stop).setVisible(slideshowRunning);
		menu.findItem(R.id.menu_map_type).setEnabled(mapVisible);
		menu.findItem(R.id.menu_show_path).setEnabled(mapVisible).setChecked(showPath);
		menu.findItem(R.id.menu_visible).setChecked(mapVisible);
		menu.findItem(R.id.menu_show_caption).setChecked(captionVisible);
		menu.findItem(R.id.menu_details).setEnabled(hasObject);
		menu.findItem(R.id.menu_rotate).setVisible(hasObject && objectType != null && objectType == 3);
		menu.findItem(R.id.menu_select).setVisible(hasObject && Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()));
		switch (getMapType()) {
			case GoogleMap.MAP_TYPE_NONE:
				menu.findItem(R.id.menu_map_none).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				menu.findItem(R.id.menu_map_satellite).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				menu.findItem(R.id.menu_map_terrain).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				menu.findItem(R.id.menu_map_hybrid).setChecked(true);
				break;
			default:
				menu.findItem(R.id.menu_map_normal).setChecked(true);
				break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.menu_map_normal) {
			changeMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (id == R.id.menu_map_satellite) {
			changeMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (id == R.id.menu_map_terrain) {
			changeMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else if (id == R.id.menu_map_hybrid) {
			changeMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (id == R.id.menu_map_none) {
			changeMapType(GoogleMap.MAP_TYPE_NONE);
		} else if (id == R.id.menu_visible) {
			mapWeight = mapWeight > 0 ? 0f : getMapSize();
			setMapWeight(mapWeight);
			invalidateOptionsMenu();
		} else if (id == R.id.menu_show_path) {
			showPath = !showPath;
			refreshPhotoLayer(this);
			invalidateOptionsMenu();
		} else if (id == R.id.menu_show_caption) {
			captionVisible = !captionVisible;
			setCaptionVisible(captionVisible);
			invalidateOptionsMenu();
		} else if (id == R.id.menu_slideshow) {
			startSlideshow();
		} else if (id == R.id.menu_slideshow_stop) {
			stopSlideshow();
		} else if (id == R.id.menu_slideshow_delay) {
			DelayDialogFragment.newInstance().show(getSupportFragmentManager(), "Delay Dialog");
		} else if (id == R.id.menu_details) {
			final Intent intent = new Intent(this, PhotoMetadataActivity.class);
			intent.putExtra("uri", getCurrentUri());
			startActivity(intent);
		} else if (id == R.id.menu_rotate) {
			final GalleryView gallery = findViewById(R.id.gallery);
			showOperation(FileOperationDialog.newOrientationInstance(8, getCurrentUri(), rotateClockwise(gallery.getExifOrientation())));
		} else if (id == R.id.menu_select) {
			setResult(RESULT_OK, new Intent().setData(getCurrentUri()));
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void changeMapType(final int mapType) {
		setMapType(mapType);
		if (map != null) {
			map.setMapType(mapType);
		}
		updateMarkerIcon();
		addMapObjects(false, false);
		invalidateOptionsMenu();
	}

	/**
	 * FileOperationDialog: cancel was pressed; objects done before it are gone or changed.
	 */
	@Override
	public void onStart(final int operation) {
		runOnUiThread(new MediaGalleryCleanupRunnable(this));
	}

	/**
	 * FileOperationDialog: an operation on the shown object finished. A new position changes the
	 * rows (path, marker); a caption or orientation only the file.
	 */
	@Override
	public void onItem(final int operation, final Uri itemUri) {
		if (operation == 5 || operation == 6) {
			runOnUiThread(new MediaGalleryCleanupRunnable(this));
		} else {
			runOnUiThread(new MediaGalleryRefreshRunnable(this));
		}
	}

	/**
	 * FileOperationDialog: a folder was made; the gallery makes none.
	 */
	@Override
	public void onError(final int operation) {
	}

	/**
	 * FileOperationDialog: a copy, move or delete finished.
	 */
	@Override
	public void onFinish(final int operation) {
		runOnUiThread(new MediaGalleryCleanupRunnable(this));
	}
}
