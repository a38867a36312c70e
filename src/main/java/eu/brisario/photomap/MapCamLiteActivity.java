/*
 * Sets up the shared map-camera base activity as a reduced variant. It applies the theme before
 * the base onCreate, titles the action bar, switches full features off, and supplies a
 * LiteMapController and a pictures directory. The options menu changes the map type on that
 * controller, and onPrepareOptionsMenu reads the type back to check the matching item. Any
 * activity result closes the screen after the base class has handled it.
 */
package eu.brisario.photomap;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;

import eu.brisario.android.commons.mapcam.MapCamBaseActivity;
import eu.brisario.android.commons.mapcam.MapCamFiles;
import eu.brisario.android.commons.mapcam.MapController;
import eu.brisario.theme.ThemeUtils;

import java.io.File;

public class MapCamLiteActivity extends MapCamBaseActivity {
	@Override
	public int getAppIcon() {
		return R.drawable.photomap;
	}
	
	@Override
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme must be applied before super.onCreate so it takes effect on the views the
			// base class creates.
			ThemeUtils.applyTheme(this);
			super.onCreate(savedInstanceState);
			final ActionBar ab = getActionBar();
			ab.setTitle("MapCam Lite");
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			
			setFullFeatures(false);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.activity_mapcam, menu);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			boolean retValue = true;

			// The Up button closes this screen instead of navigating to a parent activity.
			if (id == android.R.id.home) {
				finish();
			} else if (id == R.id.menu_website) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.example.mapcam"));
				startActivity(intent);
			} else if (id == R.id.menu_hybrid) {
				// Each map-type item sets the type on the controller and checks itself, so the
				// menu shows the choice without being prepared again.
				mapController.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				item.setChecked(true);
			} else if (id == R.id.menu_none) {
				mapController.setMapType(GoogleMap.MAP_TYPE_NONE);
				item.setChecked(true);
			} else if (id == R.id.menu_normal) {
				mapController.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setChecked(true);
			} else if (id == R.id.menu_satellite) {
				mapController.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setChecked(true);
			} else if (id == R.id.menu_terrain) {
				mapController.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				item.setChecked(true);
			} else {
				// Items not handled here fall through to the base class, and its answer is
				// returned.
				retValue = super.onOptionsItemSelected(item);
			}

			return retValue;
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// The controller may still be null when the menu is first prepared; in that case, and
			// for types with no matching item, the checks stay as inflated.
			if (mapController != null) {
				switch (mapController.getMapType()) {
				case GoogleMap.MAP_TYPE_HYBRID:
					menu.findItem(R.id.menu_hybrid).setChecked(true);
					break;
				case GoogleMap.MAP_TYPE_NONE:
					menu.findItem(R.id.menu_none).setChecked(true);
					;
					break;
				case GoogleMap.MAP_TYPE_NORMAL:
					menu.findItem(R.id.menu_normal).setChecked(true);
					;
					break;
				case GoogleMap.MAP_TYPE_SATELLITE:
					menu.findItem(R.id.menu_satellite).setChecked(true);
					;
					break;
				case GoogleMap.MAP_TYPE_TERRAIN:
					menu.findItem(R.id.menu_terrain).setChecked(true);
					;
					break;
				default:
					break;
				}
			}
			return true;
		}

		@Override
		protected void onPhotoTaken(Uri uri) {			
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// The base class sees the result first; the activity then finishes whatever the
			// request or result code was.
			super.onActivityResult(requestCode, resultCode, intent);
			finish();
		}

		@Override
		public MapController createMapController() {
			// Each call builds a new LiteMapController tied to this activity.
			return new LiteMapController(this);
		}
		
		@Override
		protected File getPhotoDirectory() {
			return MapCamFiles.getPicturesDirectory("MapCam");
		}

}
