/*
 * Shows photos on GalleryActivity, bound to PhotoMapService, with a map beside them. The map type,
 * map visibility, caption display and path display are read from the "PhotoGalleryActivity"
 * preferences before super.onCreate and written back in onPause. The options menu handles the
 * current photo's caption, details, position, sharing and deletion, switches the map type, and
 * starts a slideshow: a one-thread scheduled executor runs SlideshowTask every 5 seconds while the
 * window is kept fullscreen and awake. stopSlideshow or onPause shuts that executor down.
 * slideshowRunning decides which menu items onPrepareOptionsMenu shows and whether the map takes
 * input, and an interstitial ad is loaded unless the app is unlocked.
 */
package eu.brisario.photomap;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.GoogleMap;

import eu.brisario.android.commons.billing.BillingConnection;
import eu.brisario.android.commons.license.LicenseCheck;
import eu.brisario.theme.ThemeUtils;
import eu.brisario.util.concurrent.thread.NamedThreadFactory;
import eu.brisario.util.geo.GeoPoint;
import eu.brisario.util.iptc.IptcCaption;
import lib.media.android.ui.gallery.GalleryActivity;
import lib.media.photo.db.PhotoCursor;
import lib.media.photo.model.PhotoObject;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PhotoGalleryActivity extends GalleryActivity {
	private InterstitialAd interstitialAd = null;
	/**
	 * Handle of the repeating slideshow job; it is always cancelled together with the executor
	 * that runs it.
	 */
	ScheduledFuture slideshowTask;
	/**
	 * volatile, so a change made on one thread is seen by reads on another.
	 */
	volatile boolean slideshowRunning = false;
	/**
	 * Non-null only while a slideshow is scheduled; when it is non-null, slideshowTask is set as
	 * well.
	 */
	ScheduledExecutorService executor = null;
	/**
	 * Flipped only by toggleFullscreen and independent of slideshowRunning.
	 */
	boolean fullscreen = false;

	public PhotoGalleryActivity() {
		super(PhotoMapService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		if ( !LicenseCheck.isLicensed(this) && !BillingConnection.isPurchased(this) && !Premium.isUnlocked(this) ) {
			interstitialAd = interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}

		// The saved view settings are assigned before super.onCreate so they are already set when
		// the base class builds its views; the defaults are a hybrid map, a visible map, shown
		// captions and a shown path.
		SharedPreferences settings = getSharedPreferences("PhotoGalleryActivity", Context.MODE_PRIVATE);
		mapType = settings.getInt("mapType", GoogleMap.MAP_TYPE_HYBRID);
		mapVisible = settings.getBoolean("mapVisible", true);
		showCaption = settings.getBoolean("showCaption", true);
		showPath = settings.getBoolean("showPath", true);
		super.onCreate(savedInstanceState);

		ActionBar bar = getActionBar();
		// One drawable is reused for the normal, stacked and split action bar backgrounds.
		Drawable background = ThemeUtils.getActionBarBackground(this);
		bar.setBackgroundDrawable(background);
		bar.setStackedBackgroundDrawable(background);
		bar.setSplitBackgroundDrawable(background);
	}

	@Override
	public void onBackPressed() {
		if ( interstitialAd != null && interstitialAd.isLoaded() ) {
			interstitialAd.show();
		}
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the executor is stopped here: cancel(false) lets a run already in progress finish,
		// and shutdown releases its thread.
		if (executor != null) {
			slideshowTask.cancel(false);
			executor.shutdown();
			executor = null;
		}
		SharedPreferences settings = getSharedPreferences("PhotoGalleryActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The map type is saved only when a controller exists; otherwise the value stored earlier
		// is kept.
		if (mapController != null) {
			editor.putInt("mapType", mapController.getMapType());
		}
		editor.putBoolean("mapVisible", mapVisible);
		editor.putBoolean("showCaption", showCaption);
		editor.putBoolean("showPath", showPath);
		// commit writes synchronously, so the settings are stored before onPause returns.
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photo_gallery, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While a slideshow runs, the map-mode and photo items are hidden, the stop item is shown
		// and the map ignores touch input.
		if (slideshowRunning) {
			menu.findItem(R.id.menu_map_mode).setVisible(false);
			menu.findItem(R.id.menu_photo).setVisible(false);
			menu.findItem(R.id.menu_slideshow_stop).setVisible(true);
			if (mapController != null) {
				mapController.getMapView().setInteractive(false);
			}
		} else {
			menu.findItem(R.id.menu_map_mode).setVisible(true);
			menu.findItem(R.id.menu_photo).setVisible(true);
			menu.findItem(R.id.menu_slideshow_stop).setVisible(false);
			if (mapController != null) {
				mapController.getMapView().setInteractive(true);
			}
		}
		menu.findItem(R.id.menu_visible).setChecked(mapVisible);
		menu.findItem(R.id.menu_show_abstract).setChecked(showCaption);
		menu.findItem(R.id.menu_show_path).setChecked(showPath);
		// Hiding the map disables the path and map-type items, because they would have nothing to
		// act on.
		if (mapVisible) {
			menu.findItem(R.id.menu_show_path).setEnabled(true);
			menu.findItem(R.id.menu_map_none).setEnabled(true);
			menu.findItem(R.id.menu_map_normal).setEnabled(true);
			menu.findItem(R.id.menu_map_satellite).setEnabled(true);
			menu.findItem(R.id.menu_map_terrain).setEnabled(true);
			menu.findItem(R.id.menu_map_hybrid).setEnabled(true);
		} else {
			menu.findItem(R.id.menu_show_path).setEnabled(false);
			menu.findItem(R.id.menu_map_none).setEnabled(false);
			menu.findItem(R.id.menu_map_normal).setEnabled(false);
			menu.findItem(R.id.menu_map_satellite).setEnabled(false);
			menu.findItem(R.id.menu_map_terrain).setEnabled(false);
			menu.findItem(R.id.menu_map_hybrid).setEnabled(false);
		}
		// The check mark follows the mapType field; a value with no matching item leaves the
		// checks unchanged.
		switch (mapType) {
		case GoogleMap.MAP_TYPE_NONE:
			menu.findItem(R.id.menu_map_none).setChecked(true);
			;
			break;
		case GoogleMap.MAP_TYPE_NORMAL:
			menu.findItem(R.id.menu_map_normal).setChecked(true);
			break;
		case GoogleMap.MAP_TYPE_SATELLITE:
			menu.findItem(R.id.menu_map_satellite).setChecked(true);
			break;
		case GoogleMap.MAP_TYPE_TERRAIN:
			menu.findItem(R.id.menu_map_terrain).setChecked(true);
			break;
		case GoogleMap.MAP_TYPE_HYBRID:
			menu.findItem(R.id.menu_map_hybrid).setChecked(true);
			;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean retValue = true;
		final int id = item.getItemId();

		if (id == android.R.id.home) {
			// Up shows the ad if it is loaded, then closes the gallery.
			if ( interstitialAd != null && interstitialAd.isLoaded() ) {
				interstitialAd.show();
			}
			finish();
		} else if (id == R.id.menu_delete) {
			DeleteFileDialog deletedialog = DeleteFileDialog.newInstance(R.string.dialog_title_delete_file);
			deletedialog.show(getFragmentManager(), "Delete Dialog");
		} else if (id == R.id.menu_details) {
			intent = new Intent(this, PhotoMetadataActivity.class);
			intent.putExtra("path", getCurrentPath());
			startActivity(intent);
		} else if (id == R.id.menu_iptc_edit) {
			File file = new File(getCurrentPath());
			String caption = null;
			// If reading fails, caption stays null and the dialog opens with no existing text.
			try {
				caption = IptcCaption.read(file);
			} catch (Exception exc) {
			}
			CaptionDialog captionDialog = CaptionDialog.newInstance(R.string.dialog_title_edit_caption, caption);
			captionDialog.show(getFragmentManager(), "Caption Dialog");
		} else if (id == R.id.menu_map_hybrid) {
			if (mapController != null) {
				mapController.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				updateMap();
			}
			item.setChecked(true);
		} else if (id == R.id.menu_map_none) {
			if (mapController != null) {
				mapController.setMapType(GoogleMap.MAP_TYPE_NONE);
				updateMap();
			}
			item.setChecked(true);
		} else if (id == R.id.menu_map_normal) {
			if (mapController != null) {
				mapController.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				updateMap();
			}
			item.setChecked(true);
		} else if (id == R.id.menu_map_satellite) {
			if (mapController != null) {
				mapController.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				updateMap();
			}
			item.setChecked(true);
		} else if (id == R.id.menu_show_position_via) {
			PhotoObject photo = getCurrentPhoto();
			// The photo's stored location is read from the service's database, and the cursor is
			// closed whether or not a row was found.
			PhotoCursor cursor = getService().getPhotoDatabase().queryPhoto(photo);
			if (cursor.moveToFirst()) {
				GeoPoint point = cursor.getLocation();
				if (point != null) {
					// The coordinates are used both as the position and as the query, so for
					// example 48.1, 11.5 becomes "geo:48.1,11.5?q=48.1,11.5".
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point.getLatitude() + "," + point.getLongitude() + "?q=" + point.getLatitude() + "," + point.getLongitude()));
					startActivity(intent);
				}
			}
			cursor.close();

		} else if (id == R.id.menu_share) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			// The current photo is shared as a file URI through the system chooser.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getCurrentPath())));
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.dialog_title_share)));
		} else if (id == R.id.menu_slideshow) {
			// The flag is set before invalidateOptionsMenu so the rebuilt menu shows the slideshow
			// state.
			slideshowRunning = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			int visibility = getWindow().getDecorView().getSystemUiVisibility();
			visibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
			getWindow().getDecorView().setSystemUiVisibility(visibility);
			executor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("PhotoGalleryActivity"));
			SlideshowTask slideshow = new SlideshowTask(this);
			// The first advance comes after 5000 ms, then 5000 ms after each run ends, so a slow
			// run delays the next one instead of overlapping it.
			slideshowTask = executor.scheduleWithFixedDelay(slideshow, 5000, 5000, TimeUnit.MILLISECONDS);
			invalidateOptionsMenu();
		} else if (id == R.id.menu_slideshow_stop) {
			stopSlideshow();
		} else if (id == R.id.menu_map_terrain) {
			if (mapController != null) {
				mapController.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				updateMap();
			}
			item.setChecked(true);
		} else if (id == R.id.menu_show_abstract) {
			// Flipping the field and the on-screen caption together keeps them in step, and
			// onPause saves the field.
			showCaption = !showCaption;
			setCaptionVisible(showCaption);
			item.setChecked(showCaption);
		} else if (id == R.id.menu_show_path) {
			showPath = !showPath;
			item.setChecked(showPath);
			// The map is redrawn so the path appears or disappears at once.
			updateMap();
		} else if (id == R.id.menu_visible) {
			if (mapVisible) {
				setMapVisible(false);
				mapVisible = false;
			} else {
				setMapVisible(true);
				mapVisible = true;
			}
			// The menu is rebuilt because the enabled state of the map items depends on
			// mapVisible.
			invalidateOptionsMenu();
		} else {
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	public int getAppIcon() {
		return R.drawable.photomap;
	}

	/**
	 * Rewrites the current photo with the new caption, or without one when the caption is null or
	 * empty, into a temporary sibling file. On an exception the temporary file is deleted, the
	 * original is left untouched and a toast reports the error. After a successful write the
	 * temporary file takes the original's place and the on-screen caption is updated.
	 */
	public void writeCaption(String caption) {
		String path = getCurrentPath();
		File input = new File(path);
		// For example, IMG_1.jpg is written to IMG_1.jpg.iptc.jpeg in the same directory.
		File output = new File(input.getParent(), input.getName() + ".iptc.jpeg");
		if ((caption != null) && (!caption.equals(""))) {
			try {
				IptcCaption.write(input, output, caption);
			} catch (Exception e) {
				Toast.makeText(this, "Error writing caption. Keeping the original file. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				output.delete();
				return;
			}
		} else {
			try {
				IptcCaption.remove(input, output);
			} catch (Exception e) {
				Toast.makeText(this, "Error removing caption. Keeping the original file. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				output.delete();
				return;
			}
		}
		// replace the original only when the rewritten file is not empty
		if (output.isFile() && output.length() > 0) {
			// The original is deleted before the rename, so the temporary file can take its exact
			// path.
			input.delete();
			output.renameTo(input);
			TextView view = (TextView) findViewById(R.id.abstractCaption);
			view.setText(caption);
		} else {
			output.delete();
		}
	}

	/**
	 * Undoes what starting a slideshow did: it clears the flag and the window flags, stops the
	 * executor if there is one, and rebuilds the menu; a second call skips the executor step.
	 */
	final void stopSlideshow() {
		slideshowRunning = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int visibility = getWindow().getDecorView().getSystemUiVisibility();
		// Only the low-profile bit is cleared; any other system UI flags are left as they were.
		visibility &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
		getWindow().getDecorView().setSystemUiVisibility(visibility);
		if (executor != null) {
			slideshowTask.cancel(false);
			executor.shutdown();
			executor = null;
		}
		invalidateOptionsMenu();
	}
	
	@Override
	public void toggleFullscreen() {
		// Each call flips the mode: entering it adds the fullscreen window flag and low profile
		// and hides the action bar, and leaving it reverses all three.
		fullscreen = !fullscreen;
		if ( fullscreen ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			int visibility = getWindow().getDecorView().getSystemUiVisibility();
			visibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
			getWindow().getDecorView().setSystemUiVisibility(visibility);
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			int visibility = getWindow().getDecorView().getSystemUiVisibility();
			visibility &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
			getWindow().getDecorView().setSystemUiVisibility(visibility);
			ActionBar actionBar=getActionBar();
			actionBar.show();
		}
	}

}
