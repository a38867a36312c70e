/*
 * Collage screen on a geo collage base: it supplies the photo URIs, GPS locations and layout
 * templates the base arranges, and a popup menu for the route line, map type and template set. The
 * chosen template set and track visibility live in the activity's private preferences; onCreate
 * downgrades sets 3 and 4 when the intent has no "objectFolder", and the popup disables them then.
 * Photos and locations come from intent extras first and fall back to the database and record
 * store for the folder.
 */
package eu.brisario.photomap;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;

import app.clock.RecordStore;
import app.clock.TrackPoint;
import app.diagram.GridLayoutFactory;
import app.diagram.GeoCollageActivity;
import app.diagram.LayoutFactory;
import app.diagram.LayoutFactory2;
import app.diagram.Tiling;
import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.filelist.PhotoFolder;
import app.browser2.FileUtils;
import app.ui.SettingsPrefs;
import sorting.DateSortKey;
import sorting.SortedCursor;
import time.DateRange;
import ui.theme.Theming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CollageActivity extends GeoCollageActivity implements PopupMenu.OnMenuItemClickListener {

  /**
   * Read from settings in onCreate; it dates the folder's range and sorts its photos, so it must
   * be set before getLocations or getPhotoUris run.
   */
  private TimeZone timeZone;

  public CollageActivity() {
    super(false, R.layout.activity_collage);
  }

  /**
   * Prefers a "locations" list passed in the intent as is; otherwise reads the track points
   * recorded within the folder's time range and converts each to a location. Returns null when
   * there is no folder, no range, a read failure or no result.
   */
  private List getLocations() {
    List result;
    List locations = (List) this.getIntent().getSerializableExtra("locations");
    if (locations != null) {
      result = locations;
    } else {
      PhotoFolder folder = this.getIntent().getExtras().getParcelable("objectFolder");
      if (folder == null) {
        result = null;
      } else {
        locations = null;
        DateRange range = FileUtils.getTimeRange(folder, timeZone);
        if (range == null) {
          result = null;
        } else {
          // An IOException leaves locations null, so the method returns null instead of throwing.
          try {
            locations = RecordStore.getInstance(this).readRange(range.getStart(), range.getEnd());
          } catch (IOException exception) {
          }
          if (locations == null) {
            result = null;
          } else {
            result = new ArrayList();
            List<TrackPoint> points = (List<TrackPoint>) locations;
            for (TrackPoint point : points) {
              result.add(point.toLocation());
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * One factor shared by every template builder below.
   */
  protected float getScaleFactor() {
    return 0.02F;
  }

  /**
   * Maps a set number to a builder; set 3 also passes the locations, set 1 passes only the
   * locations, set 4 only the folder name.
   */
  @Override
  protected List getTemplates(int templateSet) {
    // Set 2 and any unknown value build grid layouts. Sets 3 and 4 read the folder without a null check.
    switch (templateSet) {
      case 1:
        return Tiling.buildAllPatterns(getScaleFactor(), getLocations());
      case 3:
        PhotoFolder folder = (PhotoFolder) this.getIntent().getExtras().getParcelable("objectFolder");
        return LayoutFactory2.buildAllLayouts(this, getScaleFactor(), folder.getName(), this.getLocations());
      case 4:
        folder = (PhotoFolder) this.getIntent().getExtras().getParcelable("objectFolder");
        return LayoutFactory.createLayouts(this, getScaleFactor(), folder.getName());
      default:
        return GridLayoutFactory.buildAllLayouts(getScaleFactor());
    }
  }

  /**
   * The menu is built fresh on each call: map items are disabled without a map cell, their checks
   * follow the saved track setting and current map type only once the map exists, and the stored
   * template set is checked.
   */
  @Override
  protected PopupMenu createPopupMenu(View anchor) {
    PopupMenu popupMenu = new PopupMenu(this, anchor);
    popupMenu.getMenuInflater().inflate(R.menu.popup_collage, popupMenu.getMenu());
    popupMenu.setOnMenuItemClickListener(this);
    Menu menu = popupMenu.getMenu();
    if (!this.hasMapCell()) {
      menu.findItem(R.id.menu_route).setEnabled(false);
      menu.findItem(R.id.menu_map_type).setEnabled(false);
    } else {
      if (this.getGoogleMap() != null) {
        boolean visible = getPreferences(MODE_PRIVATE).getBoolean("showTrack", true);
        menu.findItem(R.id.menu_route).setChecked(visible);
        // Types 1, 5 and 6 all check the normal item; any other value leaves every map item
        // unchecked.
        switch (this.getMapType()) {
          case 1:
          case 5:
          case 6:
            menu.findItem(R.id.menu_map_normal).setChecked(true);
            break;
          case 2:
            menu.findItem(R.id.menu_map_satellite).setChecked(true);
            break;
          case 3:
            menu.findItem(R.id.menu_map_terrain).setChecked(true);
            break;
          case 4:
            menu.findItem(R.id.menu_map_hybrid).setChecked(true);
            break;
        }
      }
    }
    // Defaults to set 1 when nothing is stored.
    int templateSet = getPreferences(MODE_PRIVATE).getInt("templateSet", 1);
    PhotoFolder objectFolder = (PhotoFolder) this.getIntent().getExtras().getParcelable("objectFolder");
    if (objectFolder == null) {
      menu.findItem(R.id.set3).setEnabled(false);
      menu.findItem(R.id.set4).setEnabled(false);
    }
    switch (templateSet) {
      case 4:
        menu.findItem(R.id.set4).setChecked(true);
        break;
      case 3:
        menu.findItem(R.id.set3).setChecked(true);
        break;
      case 2:
        menu.findItem(R.id.set2).setChecked(true);
        break;
      case 1:
        menu.findItem(R.id.set1).setChecked(true);
        break;
    }
    return popupMenu;
  }

  /**
   * The theme goes on before super.onCreate; the time zone is read right after so later location
   * and photo queries can use it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Theming.applyTheme(this);
    super.onCreate(savedInstanceState);
    timeZone = SettingsPrefs.getTimeZone(PreferenceManager.getDefaultSharedPreferences(this));
    PhotoFolder folder = (PhotoFolder) this.getIntent().getExtras().getParcelable("objectFolder");
    if (folder == null) {
      // Template sets 3 and 4 need a folder, fall back to sets 1 and 2
      int templateSet = this.getPreferences(Context.MODE_PRIVATE).getInt("templateSet", 1);
      // Shifts 3 to 1 and 4 to 2, keeping the stored value among the sets that work without a
      // folder.
      if (templateSet > 2) {
        this.getPreferences(Context.MODE_PRIVATE).edit().putInt("templateSet", templateSet - 2).apply();
      }
    }
  }

  /**
   * Every handled item returns true; unknown ids go to onOptionsItemSelected.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.menu_route) {
      // Flips the check, stores the new state and shows or hides the track line when one exists.
      item.setChecked(!item.isChecked());
      getPreferences(MODE_PRIVATE).edit().putBoolean("showTrack", item.isChecked()).apply();
      if (getTrackLine() != null) {
        getTrackLine().setVisible(item.isChecked());
      }
      return true;
    }
    if (id == R.id.set1) {
      // Each set item stores its number before rebuilding thumbnails, so the next popup and the
      // next start use the same set.
      this.getPreferences(Context.MODE_PRIVATE).edit().putInt("templateSet", 1).apply();
      this.showThumbnails(this.templatesForSet(1));
      return true;
    }
    if (id == R.id.set2) {
      this.getPreferences(Context.MODE_PRIVATE).edit().putInt("templateSet", 2).apply();
      this.showThumbnails(this.templatesForSet(2));
      return true;
    }
    if (id == R.id.set3) {
      this.getPreferences(Context.MODE_PRIVATE).edit().putInt("templateSet", 3).apply();
      this.showThumbnails(this.templatesForSet(3));
      return true;
    }
    if (id == R.id.set4) {
      this.getPreferences(Context.MODE_PRIVATE).edit().putInt("templateSet", 4).apply();
      this.showThumbnails(this.templatesForSet(4));
      return true;
    }
    if (id == R.id.menu_map_hybrid) {
      GoogleMap googleMap = this.getGoogleMap();
      // Without a map the click is still consumed but nothing changes, including the checked item.
      if (googleMap == null) {
        return true;
      }
      // Each map type item saves the type, applies it, clears zoom limits and removes any tile
      // overlay before checking itself.
      saveMapType(GoogleMap.MAP_TYPE_HYBRID);
      googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      googleMap.resetMinMaxZoomPreference();
      setTileOverlay(null);
      item.setChecked(true);
      return true;
    } else if (id == R.id.menu_map_normal) {
      GoogleMap googleMap = this.getGoogleMap();
      if (googleMap == null) {
        return true;
      }
      saveMapType(GoogleMap.MAP_TYPE_NORMAL);
      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      googleMap.resetMinMaxZoomPreference();
      setTileOverlay(null);
      item.setChecked(true);
      return true;
    } else if (id == R.id.menu_map_satellite) {
      GoogleMap googleMap = this.getGoogleMap();
      if (googleMap == null) {
        return true;
      }
      saveMapType(GoogleMap.MAP_TYPE_SATELLITE);
      googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      googleMap.resetMinMaxZoomPreference();
      setTileOverlay(null);
      item.setChecked(true);
      return true;
    } else if (id == R.id.menu_map_terrain) {
      GoogleMap googleMap = this.getGoogleMap();
      if (googleMap == null) {
        return true;
      }
      saveMapType(GoogleMap.MAP_TYPE_TERRAIN);
      googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
      googleMap.resetMinMaxZoomPreference();
      setTileOverlay(null);
      item.setChecked(true);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Views are rebuilt on every start, not only on creation.
   */
  @Override
  public void onStart() {
    super.onStart();
    initViews();
  }

  /**
   * Uses the base class list when it is not null; otherwise queries the folder's photos, sorts
   * them by date in the time zone and looks each one up by key.
   */
  @Override
  protected ArrayList getPhotoUris() {
    ArrayList result = super.getPhotoUris();
    if (result == null) {
      PhotoFolder folder = (PhotoFolder) this.getIntent().getExtras().getParcelable("objectFolder");
      ObjectDatabase db = ObjectDatabase.getInstance(this);
      SortedCursor cursor = new SortedCursor(db.queryPhotos(folder, timeZone).getWrappedCursor());
      cursor.sortBy(new DateSortKey(true, timeZone));
      result = new ArrayList();
      MediaCursor s;
      while (cursor.moveToNext()) {
        s = db.queryObjectByKey(cursor.getNodeObjectKey());
        // Keys with no matching row are skipped; the stored data bytes are read as a string and
        // parsed into a Uri.
        if (s.moveToFirst()) {
          result.add(Uri.parse(new String(s.getData())));
        }
        // Each lookup cursor is closed inside the loop, and the release below follows the
        // getInstance above.
        s.close();
      }
      cursor.close();
      ObjectDatabase.release();
    }
    return result;
  }

}
