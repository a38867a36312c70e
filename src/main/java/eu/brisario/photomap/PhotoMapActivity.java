/*
 * Shows a folder's photos on a map, with optional overlays and an optional list built from the
 * track points logged in the folder's time range. Flags read in onCreate and saved in onPause
 * choose which overlays getTrackSegments makes visible and which list updateList builds: logged
 * positions, sections or stays. updateList also sets the map's layout weight and ends with
 * onMapSetup, which applies the system-bar insets kept by the insets listener. Exports copy the
 * selected positions into a static list before a document picker opens, and onActivityResult hands
 * that list to TrackExporter. Sharing captures the attribution view, requests a map snapshot and
 * saves it as a JPEG.
 */
package eu.brisario.photomap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import eu.brisario.photomap.ar.PhotoCompassActivity;

import app.photomap.BasePhotoMapActivity;
import app.photomap.CircleRenderer;
import app.photomap.ClusterManager;
import app.photomap.OverlayRenderer;
import app.photomap.TrackPolyline;

import app.browser2.FileUtils;

import app.clock.LocationCluster;
import app.clock.LongestStayFirstComparator;
import app.clock.PointAdapter;
import app.clock.PointClickListener;
import app.clock.PointLongClickListener;
import app.clock.RecordStore;
import app.clock.Segment;
import app.clock.SegmentAdapter;
import app.clock.SegmentClickListener;
import app.clock.SegmentLongClickListener;
import app.clock.TrackAnalysis;
import app.clock.TrackClickListener;
import app.clock.TrackExporter;
import app.clock.TrackListAdapter;
import app.clock.TrackLongClickListener;
import app.clock.TrackPoint;
import app.clock.TrackSummary;
import app.clock.StayPlace;
import app.clock.TripSummary;

import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.dialogs.ShortStayFilter;
import app.filelist.PhotoFolder;
import app.dranovio.settings.DeleteConfirmDialog;
import app.dranovio.settings.DeleteListener;
import app.dranovio.settings.SingleTrackLayer;
import app.dranovio.settings.StayMarkerLayer;
import app.dranovio.settings.TrackLayer;
import app.ui.SettingsPrefs;
import app.util.DisplayUtils;
import app.util.StorageUtil;
import app.util.TranslucentWindowHelper;
import ui.theme.Theming;

import app.util.Charsets;
import time.DateRange;
import items.ListItem;
import cluster.ClusterItem;
import geo.CircleSpec;
import geo.GeoPoint2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This activity displays photos grouped in markers by their locations.
 */
public class PhotoMapActivity extends BasePhotoMapActivity implements GoogleMap.SnapshotReadyCallback, DeleteListener {
  /**
   * Chooses the pin resource returned by getPinResId. It is toggled from the menu and saved in
   * onPause under the same key.
   */
  private boolean showPhotos;
  /**
   * Controls visibility of the overlay stored under "Photos" in getTrackSegments.
   */
  private boolean showPolylinePhotos;
  /**
   * Controls visibility of the TrackLayer stored under "DranoVio".
   */
  private boolean showGeoLogging;
  /**
   * Controls visibility of the StayMarkerLayer stored under "Stays".
   */
  private boolean showDurationOfStay;
  /**
   * Records whether the user wants the list. The list pane actually shows only when this is true
   * and updateList found something to list (listVisible).
   */
  private boolean showList;
  /**
   * Time range of the section tapped in the sections list, or null when none is chosen.
   * getTrackSegments builds the "Stage" overlay from it, and onSaveInstanceState carries it across
   * recreation.
   */
  private DateRange selectedStage;
  /**
   * Time zone from the app settings. The list adapters and overlays fall back to it only when the
   * folder has no time zone of its own.
   */
  private TimeZone timeZone;

  /**
   * Kept static so the export callbacks can clear it through getSelectedPositions. It is filled
   * and sorted just before the GPX or KML picker opens, and onActivityResult reads it when the
   * picker returns. Every instance of the activity shares this one list.
   */
  private static final List selectedPositions = new ArrayList();

  /**
   * Passes a successful result of a started activity on to the caller and finishes.
   */
  final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new
      ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
              // A cancelled or failed child result is dropped and this activity stays open.
              if (result.getResultCode() != Activity.RESULT_OK) {
                return;
              }
              Intent intent = result.getData();
              if (intent == null) {
                return;
              }
              // The picked item goes on unchanged to this activity's own caller, and the activity
              // closes. A pick made in a child screen therefore reaches the original requester.
              setResult(result.getResultCode(), intent);
              finish();
            }
          });

  /**
   * Becomes true once updateList finds something to list: a type 18 folder, or records in the time
   * range. It stays true even when showList hides the list, and it decides whether the list-mode
   * menu can show.
   */
  private boolean listVisible = false;
  /**
   * Overlay renderers keyed by "Surroundings", "Photos", "DranoVio", "Stage" and "Stays".
   * getTrackSegments creates each one on first need, then only toggles it. The sections tap
   * handler removes "Stage" so a new stage gets a new layer.
   */
  private final Map overlays = new ConcurrentHashMap();
  /**
   * Single highlight marker for a tapped list entry. Each new tap removes the previous marker
   * first, so at most one exists.
   */
  private Marker selectedMarker = null;
  /**
   * Picture of the attribution text, taken when sharing starts. onSnapshotReady draws it onto the
   * snapshot, then recycles it and resets the field.
   */
  private Bitmap attributionBitmap = null;
  /**
   * Non-null while multi-select on the logged-positions list is running. Taps then toggle
   * selection, and long clicks are refused.
   */
  private ActionMode actionMode = null;
  /**
   * The menu sets exactly one of these three list kinds. updateList tries them in the order logged
   * positions, sections, stays.
   */
  private boolean showLoggedPositions = false;
  private boolean showSections = false;
  private boolean showStayDurations = false;
  /**
   * System-bar insets stored by the insets listener in onCreate. They are null until the first
   * insets arrive, and onMapSetup treats null as 0.
   */
  Integer marginLeft = null;
  Integer marginTop = null;
  Integer marginRight = null;
  Integer marginBottom = null;

  public PhotoMapActivity() {
    super(PhotoMapService.class, R.layout.activity_photo_map);
  }

  /**
   * Compares the raw duration against 300000 in whatever unit getDuration returns. A duration of
   * 299999 is brief and 300000 is not.
   */
  private static boolean isBriefStay(StayPlace stayPlace) {
    return (stayPlace.getDuration() < 300_000L);
  }

  /**
   * Rebuilds the pane under the map from the current folder and flags. Type 18 folders skip the
   * time-range lookup and start from an empty point list. Other folders read the records in the
   * folder's range and hide the list when there is no range or no record. With showList off, only
   * the expand arrow shows; otherwise an adapter is chosen and the map gets half the weight. Every
   * path ends in onMapSetup so margins match the new layout.
   */
  private void updateList() {
    ListItem objectFolder = getObjectFolder();
    int objectType = objectFolder.getType();

    View mapLayout = findViewById(R.id.mapLayout);
    LinearLayout.LayoutParams mapLayoutParams = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();

    // timeRange stays null for type 18 folders. Only the stays branch runs for them, and that
    // branch never uses the range.
    List trackPoints = null;
    DateRange timeRange = null;

    // type 18: the surroundings of a circle
    if (objectType == 18) {
      trackPoints = new ArrayList();
    }
    else {
      timeRange = FileUtils.getTimeRange(objectFolder, timeZone);

      // Without a time range there is nothing to list: the map takes the full weight, and the list
      // and both arrows are hidden.
      if (timeRange == null) {
        listVisible = false;
        mapLayoutParams.weight = 1f;
        mapLayout.setLayoutParams(mapLayoutParams);
        findViewById(R.id.recyclerView).setVisibility(View.GONE);
        findViewById(R.id.map_expand_less).setVisibility(View.GONE);
        findViewById(R.id.map_expand_more).setVisibility(View.GONE);
        onMapSetup();
        return;
      }

      try {
        trackPoints = RecordStore.getInstance(this).readRange(timeRange.getStart(), timeRange.getEnd());
      }
      catch (IOException e) {
        // A failed read is treated like an empty range, so the check below hides the list.
        trackPoints = new ArrayList();
      }

      // no tracks in DB
      if (trackPoints.isEmpty()) {
        listVisible = false;
        mapLayoutParams.weight = 1;
        mapLayout.setLayoutParams(mapLayoutParams);
        findViewById(R.id.recyclerView).setVisibility(View.GONE);
        findViewById(R.id.map_expand_less).setVisibility(View.GONE);
        findViewById(R.id.map_expand_more).setVisibility(View.GONE);
        onMapSetup();
        return;
      }
    }

    // From here there is something to list. onPrepareOptionsMenu still also requires showList
    // before it shows the list-mode menu.
    listVisible = true;

    // The list is wanted off: the map gets full height and only the expand-less arrow shows. That
    // arrow sets showList and calls updateList again.
    if (!showList) {
      mapLayoutParams.weight = 1f;
      mapLayout.setLayoutParams(mapLayoutParams);
      findViewById(R.id.recyclerView).setVisibility(View.GONE);
      findViewById(R.id.map_expand_less).setVisibility(View.VISIBLE);
      findViewById(R.id.map_expand_more).setVisibility(View.GONE);
      onMapSetup();
      return;
    }

    // The adapter already set decides whether a branch below builds a new one. When no branch
    // applies, the existing list stays untouched and only the layout below is reapplied.
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();

    // A new PointAdapter is built only when the list does not already hold one, so an existing one
    // keeps its points and selection across calls.
    if (objectType != 18 && showLoggedPositions && !(adapter instanceof PointAdapter)) {
      TimeZone tz = FileUtils.getItemTimeZone(getObjectFolder());
      // The folder's own time zone takes precedence, and the settings time zone is the fallback.
      final TimeZone fTimeZone = tz == null ? timeZone : tz;
      final PointAdapter pointAdapter = new PointAdapter(trackPoints, timeRange, fTimeZone, isImperial(),
          new PointClickListener() {
            // Outside action mode, a tap places a highlight marker on the point and pans there.
            // Tapping the already-marked point removes the marker. In action mode, the tap toggles
            // the point's selection and updates the title count.
            @Override
            public void onItemClick(View view, PointAdapter adapter, int position) {
              TrackPoint trackPoint = (TrackPoint) adapter.getItems().get(position);
              if (actionMode == null) {
                // Without a map, a tap outside action mode does nothing.
                if (map != null) {
                  final LatLng location = new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude());
                  // Marker positions are compared with LatLng.equals. A second tap on any point
                  // with the same coordinates therefore clears the marker.
                  if (selectedMarker != null && selectedMarker.getPosition().equals(location)) {
                    selectedMarker.remove();
                    selectedMarker = null;
                  }
                  else {
                    if (selectedMarker != null)
                      selectedMarker.remove();
                    // zIndex 2 draws the highlight above map markers with a lower zIndex.
                    final MarkerOptions markerOptions = new MarkerOptions().position(location).zIndex(2);
                    selectedMarker = map.addMarker(markerOptions);
                    map.animateCamera(CameraUpdateFactory.newLatLng(location));
                  }
                }
              }
              else {
                if (adapter.getSelectedItems().contains(trackPoint)) {
                  // item is already selected -> tap deselects it
                  adapter.getSelectedItems().remove(trackPoint);
                  adapter.notifyDataSetChanged();
                  // Deselecting removes the highlight marker, whichever point it currently marks.
                  if (selectedMarker != null) {
                    selectedMarker.remove();
                    selectedMarker = null;
                  }
                }
                else {
                  // item is not selected -> tap selects it
                  adapter.getSelectedItems().add(trackPoint);
                  adapter.notifyDataSetChanged();
                  if (selectedMarker != null)
                    selectedMarker.remove();
                  final LatLng location = new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude());
                  final MarkerOptions markerOptions = new MarkerOptions().position(location).zIndex(2);
                  selectedMarker = map.addMarker(markerOptions);
                  map.animateCamera(CameraUpdateFactory.newLatLng(location));
                }
                // The title is the selection size, a space, and the part_positions string. Three
                // selected points give "3 " followed by that string.
                actionMode.setTitle(
                    adapter.getSelectedItems().size() + " " + getResources().getString(R.string.part_positions));
              }
            }
          }, new PointLongClickListener() {
        // A long click starts action mode with the pressed point preselected. While the mode runs,
        // the click returns false and starts nothing, so only one mode exists at a time.
        @Override
        public boolean onItemLongClick(View view, final PointAdapter adapter, final int position) {
          // ignore long clicks while the action mode is active
          if (actionMode != null)
            return false;

          final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
              // The long-pressed point becomes the first selected item, so the title starts at 1.
              final TrackPoint selectedItem = (TrackPoint) adapter.getItems().get(position);
              adapter.getSelectedItems().add(selectedItem);
              adapter.notifyDataSetChanged();
              MenuInflater inflater = mode.getMenuInflater();
              inflater.inflate(R.menu.action_mode_locations, menu);
              mode.setTitle(
                  adapter.getSelectedItems().size() + " " + getResources().getString(R.string.part_positions));
              return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
              // Both export entries are made visible each time the mode is prepared.
              menu.findItem(R.id.menu_export_gpx).setVisible(true);
              menu.findItem(R.id.menu_export_kml).setVisible(true);
              return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
              int itemId = item.getItemId();
              // Delete only opens the confirmation dialog. The removal itself happens in
              // onDeleteConfirmed, the DeleteListener method this activity implements.
              if (itemId == R.id.menu_delete) {
                DialogFragment newFragment = DeleteConfirmDialog.newInstance();
                // Not cancelable, so back presses and outside taps do not dismiss the dialog.
                newFragment.setCancelable(false);
                FragmentManager fm = getSupportFragmentManager();
                newFragment.show(fm, "Geologgger Delete Dialog");
                return true;
              }
              else if (itemId == R.id.menu_select_all) {
                // Every item of the list is added to the selection, and the title shows the
                // resulting size.
                adapter.getSelectedItems().addAll(adapter.getItems());
                adapter.notifyDataSetChanged();
                mode.setTitle(adapter.getSelectedItems().size()
                    + " " + getResources().getString(R.string.part_positions));
                return true;
              }
              else if (itemId == R.id.menu_export_gpx) {
                // The selection is copied into the static list and sorted into natural order, so
                // it survives the round trip through the document picker. Request code 3848 routes
                // the picker's answer to the GPX branch of onActivityResult.
                selectedPositions.clear();
                selectedPositions.addAll(adapter.getSelectedItems());
                Collections.sort(selectedPositions);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                        + ".gpx");
                startActivityForResult(intent, 3848);
                return true;
              }
              else if (itemId == R.id.menu_export_kml) {
                // Same flow as GPX, except request code 4985 selects the KML branch of
                // onActivityResult and the name ends in .kml.
                selectedPositions.clear();
                selectedPositions.addAll(adapter.getSelectedItems());
                Collections.sort(selectedPositions);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_TITLE, new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                        + ".kml");
                startActivityForResult(intent, 4985);
                return true;
              }
              return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
              PhotoMapActivity.this.actionMode = null;
              adapter.getSelectedItems().clear();
              adapter.notifyDataSetChanged();
              if (selectedMarker != null) {
                selectedMarker.remove();
                selectedMarker = null;
              }
            }
          };
          // The returned mode is kept so taps and onDeleteConfirmed can see that selection mode is
          // on and finish it.
          actionMode = startActionMode(actionModeCallback);
          return true;
        }
      });
      recyclerView.setAdapter(pointAdapter);
    }
    else if (objectType != 18 && showSections && !(adapter instanceof SegmentAdapter)) {
      List sections = TrackAnalysis.buildSegments(trackPoints);
      TimeZone tz = FileUtils.getItemTimeZone(getObjectFolder());
      final TimeZone fTimeZone = tz == null ? timeZone : tz;
      final SegmentAdapter segmentAdapter = new SegmentAdapter(sections, timeRange,
          fTimeZone, isImperial(),
          new SegmentClickListener() {
            // A tap clears and removes any existing "Stage" overlay, then sets selectedStage to
            // the tapped section's range. A second tap on an equal range, judged by
            // DateRange.equals, clears the stage instead. After updateMapObjects, the camera
            // centres on a trip or fits a track.
            @Override
            public void onItemClick(View view, SegmentAdapter adapter, int position) {
              if (map == null)
                return;
              Segment segment = (Segment) adapter.getPoints().get(position);
              DateRange selectedTimeRange =
                  new DateRange(segment.getStartTime(), segment.getEndTime());
              SingleTrackLayer overlay = (SingleTrackLayer) overlays.get("Stage");
              if (overlay != null) {
                // reset overlay
                overlay.clearPolyline();
                overlays.remove("Stage");
              }
              if (selectedTimeRange.equals(selectedStage))
                selectedStage = null;
              else
                selectedStage = selectedTimeRange;
              updateMapObjects(false, false);
              if (segment instanceof TripSummary) {
                GeoPoint2 geoLocation = ((TripSummary) segment).getCenter();
                LatLng center = new LatLng(geoLocation.getLatitude(), geoLocation.getLongitude());
                CameraPosition cameraPosition = map.getCameraPosition();
                // Trips are centred with the zoom clamped into 16 to 17. Zoom 12 becomes 16, zoom
                // 18 becomes 17, and zoom 16.5 only pans.
                float minZoom = 16.0f;
                float maxZoom = 17.0f;
                if (cameraPosition.zoom < minZoom)
                  map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, minZoom));
                else if (cameraPosition.zoom > maxZoom)
                  map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, maxZoom));
                else
                  map.animateCamera(CameraUpdateFactory.newLatLng(center));
              }
              else if (segment instanceof TrackSummary) {
                LatLngBounds latLngBounds = ((TrackSummary) segment).getBounds();
                // A section without bounds leaves the camera where it is. The 20 passes through
                // dpToPxTruncated before use as padding.
                if (latLngBounds != null)
                  map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
                      DisplayUtils.dpToPxTruncated(getResources(), 20.0f)));
              }
            }
          }, new SegmentLongClickListener() {
        // Long clicks on sections return true and do nothing else.
        @Override
        public boolean onItemLongClick(View view, SegmentAdapter adapter, int position) {
          return true;
        }
      });
      recyclerView.setAdapter(segmentAdapter);
    }
    else if (objectType == 18 || showStayDurations && !(adapter instanceof TrackListAdapter)) {
      List storedTrackPoints;
      // For type 18 folders, stays come from RecordStore.nextBatch and only those whose centre
      // lies in the folder's circle are kept. Other folders derive stays from the track points
      // read above.
      if (objectFolder.getType() == 18) {
        try {
          storedTrackPoints = RecordStore.getInstance(this).nextBatch();
          // filter out points outside the circle
          final Iterator it = storedTrackPoints.iterator();
          final CircleSpec inMapCircle = ((CircleSpec) objectFolder.getFilter());
          while (it.hasNext()) {
            if (!inMapCircle.contains(
                ((LocationCluster) it.next()).getCenter())) {
              it.remove();
            }
          }
        }
        catch (IOException e) {
          // A read failure gives an empty stays list rather than an error.
          storedTrackPoints = Collections.emptyList();
        }
      }
      else {
        storedTrackPoints = TrackAnalysis.findStays((trackPoints));
      }
      // Clusters matched by ShortStayFilter are dropped, and the rest are sorted with
      // LongestStayFirstComparator.
      final List clusters = TrackAnalysis.clusterPoints(storedTrackPoints);
      clusters.removeIf(new ShortStayFilter());
      clusters.sort(new LongestStayFirstComparator());
      TimeZone tz = FileUtils.getItemTimeZone(getObjectFolder());
      final TimeZone fTimeZone = tz == null ? timeZone : tz;
      // A tap toggles a highlight marker on the stay's centre, the same way the points list does.
      // The marker's title is the stay duration formatted by Charsets.formatDuration.
      recyclerView.setAdapter(new TrackListAdapter(clusters, fTimeZone, new TrackClickListener() {
        @Override
        public void onItemClick(View view, TrackListAdapter adapter, int position) {
          StayPlace stayPlace = (StayPlace) adapter.getItems().get(position);
          if (map != null) {
            GeoPoint2 geoLocation = stayPlace.getCenter();
            final LatLng location = new LatLng(geoLocation.getLatitude(), geoLocation.getLongitude());
            if (selectedMarker != null && selectedMarker.getPosition().equals(location)) {
              selectedMarker.remove();
              selectedMarker = null;
            }
            else {
              if (selectedMarker != null)
                selectedMarker.remove();
              final MarkerOptions markerOptions = new MarkerOptions().position(location)
                  .title(Charsets.formatDuration(stayPlace.getDuration()))
                  .zIndex(2);
              selectedMarker = map.addMarker(markerOptions);
              map.animateCamera(CameraUpdateFactory.newLatLng(location));
            }
          }
        }
      }, new TrackLongClickListener() {
        @Override
        public boolean onItemLongClick(View view, TrackListAdapter adapter, int position) {
          return true;
        }
      }));
    }
    // Shared tail of the three branches and of the case where nothing was rebuilt. Map and list
    // split the space at weight 0.5, and the collapse arrow appears.
    mapLayoutParams.weight = 0.5f;
    mapLayout.setLayoutParams(mapLayoutParams);
    findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
    findViewById(R.id.map_expand_less).setVisibility(View.GONE);
    findViewById(R.id.map_expand_more).setVisibility(View.VISIBLE);

    onMapSetup();
  }

  /**
   * Public access to the brief-stay test. A duration of 299999 counts as short and 300000 does
   * not.
   */
  public static boolean isShortStay(StayPlace stayPlace) {
    return isBriefStay(stayPlace);
  }

  /**
   * Returns ClusterManager.initialGeneration while photos are shown and
   * ClusterManager.currentGeneration while they are hidden.
   */
  @Override
  protected int getPinResId() {
    return (showPhotos) ? ClusterManager.initialGeneration : ClusterManager.currentGeneration;
  }

  @Override
  protected TimeZone getTimeZone() {
    return timeZone;
  }

  /**
   * Creates each overlay on first need and stores it in overlays under a fixed key, then sets its
   * visibility from the matching flag. Overlays are kept and only hidden, so turning a flag back
   * on reuses them. The result is the map's live values view, not a copy.
   */
  @Override
  protected Collection getTrackSegments() {
    final PhotoFolder objectFolder = getObjectFolder();
    OverlayRenderer overlay = (OverlayRenderer) overlays.get("Surroundings");
    // Surroundings exist only for type 18 folders, drawn from the folder's circle filter. For
    // other folders, an overlay left over from earlier is hidden.
    if (objectFolder != null && objectFolder.getType() == 18) {
      if (overlay == null) {
        overlay = new CircleRenderer((CircleSpec) objectFolder.getFilter());
        overlays.put("Surroundings", overlay);
      }
      overlay.setVisible(true);
    }
    else if (overlay != null) {
      overlay.setVisible(false);
    }
    overlay = (OverlayRenderer) overlays.get("Photos");
    if (showPolylinePhotos && overlay == null) {
      TimeZone tz = FileUtils.getItemTimeZone(objectFolder);
      final TimeZone fTimeZone = tz == null ? timeZone : tz;
      overlay = new TrackPolyline(cursorHolder, fTimeZone);
      overlays.put("Photos", overlay);
    }
    if (overlay != null)
      overlay.setVisible(showPolylinePhotos);
    overlay = (OverlayRenderer) overlays.get("DranoVio");
    if (showGeoLogging && overlay == null) {
      overlay = new TrackLayer(RecordStore.getInstance(this));
      overlays.put("DranoVio", overlay);
    }
    if (overlay != null)
      overlay.setVisible(showGeoLogging);
    overlay = (OverlayRenderer) overlays.get("Stage");
    // The "Stage" overlay is created only when the list is shown and a stage is selected. Once it
    // exists, its visibility follows showList.
    if (showList && overlay == null && selectedStage != null) {
      overlay = new SingleTrackLayer(selectedStage, RecordStore.getInstance(this));
      overlays.put("Stage", overlay);
    }
    if (overlay != null)
      overlay.setVisible(showList);
    overlay = (OverlayRenderer) overlays.get("Stays");
    // iconSize is 24 passed through dpToPxTruncated.
    if (showDurationOfStay && overlay == null) {
      final int iconSize = DisplayUtils.dpToPxTruncated(getResources(), 24.0f);
      overlay = new StayMarkerLayer(objectFolder, RecordStore.getInstance(this), iconSize);
      overlays.put("Stays", overlay);
    }
    if (overlay != null)
      overlay.setVisible(showDurationOfStay);
    return overlays.values();
  }

  @Override
  public int getMarkerLayoutId() {
    return R.drawable.photomap;
  }

  /**
   * Read from the default preferences on every call, so a unit change applies the next time a list
   * is built.
   */
  @Override
  protected boolean isImperial() {
    return SettingsPrefs.isMiles(PreferenceManager.getDefaultSharedPreferences(this));
  }

  /**
   * Only a PointAdapter list deletes anything. The selected records are removed from the
   * RecordStore and then from the adapter; a store IOException shows a toast, but the adapter
   * still drops the items. The map is then redrawn, and finishing action mode clears the selection
   * and the marker.
   */
  @Override
  public void onDeleteConfirmed() {
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter instanceof PointAdapter) {
      try {
        RecordStore.getInstance(this).removeRecords(((PointAdapter) adapter).getSelectedItems());
      }
      catch (IOException ex) {
        Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
      }
      ((PointAdapter) adapter).removeSelected();
      adapter.notifyDataSetChanged();
    }
    updateMapObjects(true, false);
    if (actionMode != null)
      actionMode.finish();
  }

  /**
   * Several items open a grid of just those items. A single item is either returned to a
   * GET_CONTENT caller or opened in the gallery. In GET_CONTENT mode the grid starts through
   * activityLauncher, so its pick is forwarded and this activity finishes.
   */
  @Override
  public void onMarkersSelected(List itemList) {
    if (itemList.size() > 1) {
      final Intent intent = new Intent(this, PhotoGridBalloonActivity.class);
      intent.putExtra("objectFolder", (Parcelable) new PhotoFolder(getObjectFolder().getName(),
          (List) itemList, 0));
      if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activityLauncher.launch(intent);
      }
      else
        startActivity(intent);
    }
    else {
      if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
        final Intent intent = new Intent();
        // For a GET_CONTENT caller, the item's stored path becomes a file: URI result. An empty
        // cursor returns nothing and leaves the activity open. The cursor is closed and the
        // database released in both cases.
        final MediaCursor cursor =
            ObjectDatabase.getInstance(this).queryObjectByKey((ClusterItem) itemList.get(0));
        if (cursor.moveToFirst()) {
          intent.setData(Uri.fromFile(new File(new String(cursor.getData()))));
          setResult(Activity.RESULT_OK, intent);
          finish();
        }
        cursor.close();
        ObjectDatabase.release();
      }
      else {
        final Intent intent = new Intent(this, MediaGalleryActivity.class);
        intent.putExtra("objectFolder", (Parcelable) new PhotoFolder(getObjectFolder().getName(),
            (List) itemList, 0));
        startActivity(intent);
      }
    }
  }

  /**
   * Null hides the text with INVISIBLE, so it keeps its space. The share button then skips the
   * attribution picture because the view is not visible.
   */
  @Override
  protected void showTrackInfo(Spanned spanned) {
    TextView textView = findViewById(R.id.attribution);
    if (spanned == null)
      textView.setVisibility(View.INVISIBLE);
    else {
      textView.setVisibility(View.VISIBLE);
      textView.setText(spanned);
    }
  }

  /**
   * Applies the stored insets to the toolbar, the attribution text and the map padding, according
   * to the layout updateList chose. updateList sets only weights 1 and 0.5, so the exact
   * comparison selects the full-map case. It is called from updateList and from the insets
   * listener, so insets may still be unknown and count as 0.
   */
  @Override
  protected void onMapSetup() {
    final View toolbar = findViewById(R.id.map_toolbar);
    RelativeLayout.LayoutParams toolBarParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
    final View attributionView = findViewById(R.id.attribution);
    RelativeLayout.LayoutParams attributionParams =
        (RelativeLayout.LayoutParams) attributionView.getLayoutParams();

    LinearLayout.LayoutParams params =
        (LinearLayout.LayoutParams) findViewById(R.id.mapLayout).getLayoutParams();
    if (params.weight == 1.0f) {
      // map only: keep clear of all insets
      toolBarParams.leftMargin = marginLeft == null ? 0 : marginLeft;
      toolBarParams.topMargin = marginTop == null ? 0 : marginTop;
      toolBarParams.rightMargin = marginRight == null ? 0 : marginRight;
      toolBarParams.bottomMargin = marginBottom == null ? 0 : marginBottom;
      attributionParams.leftMargin = (marginLeft == null) ? 0 : marginLeft;
      attributionParams.topMargin = marginTop == null ? 0 : marginTop;
      attributionParams.rightMargin = marginRight == null ? 0 : marginRight;
      attributionParams.bottomMargin = marginBottom == null ? 0 : marginBottom;
      if (map != null) {
        map.setPadding(marginLeft == null ? 0 : marginLeft, marginTop == null ? 0 : marginTop,
            marginRight == null ? 0 : marginRight, marginBottom == null ? 0 : marginBottom);
      }
    }
    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // list on the right: no right margin for the map
      toolBarParams.leftMargin = marginLeft == null ? 0 : marginLeft;
      toolBarParams.topMargin = marginTop == null ? 0 : marginTop;
      toolBarParams.rightMargin = 0;
      toolBarParams.bottomMargin = marginBottom == null ? 0 : marginBottom;
      attributionParams.leftMargin = marginLeft == null ? 0 : marginLeft;
      attributionParams.topMargin = marginTop == null ? 0 : marginTop;
      attributionParams.rightMargin = 0;
      attributionParams.bottomMargin = marginBottom == null ? 0 : marginBottom;
      if (map != null) {
        map.setPadding(marginLeft == null ? 0 : marginLeft, marginTop == null ? 0 : marginTop,
            0, marginBottom == null ? 0 : marginBottom);
      }
    }
    else {
      // list below: no bottom margin for the map, the list takes it
      toolBarParams.leftMargin = marginLeft == null ? 0 : marginLeft;
      toolBarParams.topMargin = marginTop == null ? 0 : marginTop;
      toolBarParams.rightMargin = marginRight == null ? 0 : marginRight;
      toolBarParams.bottomMargin = 0;
      attributionParams.leftMargin = marginLeft == null ? 0 : marginLeft;
      attributionParams.topMargin = marginTop == null ? 0 : marginTop;
      attributionParams.rightMargin = marginRight == null ? 0 : marginRight;
      attributionParams.bottomMargin = 0;
      if (map != null) {
        map.setPadding(marginLeft == null ? 0 : marginLeft, marginTop == null ? 0 : marginTop,
            marginRight == null ? 0 : marginRight, 0);
      }
      // In portrait the list below receives the left, right and bottom insets as its own padding,
      // so its last rows clear the system bar.
      final View recyclerView = findViewById(R.id.recyclerView);
      recyclerView.setPadding(marginLeft == null ? 0 : marginLeft, 0,
          marginRight == null ? 0 : marginRight, marginBottom == null ? 0 : marginBottom);
    }
    // The changed margins take effect only once the params are set back on the views.
    toolbar.setLayoutParams(toolBarParams);
    attributionView.setLayoutParams(attributionParams);
  }

  /**
   * Handles three request codes started from this activity. 4229 from place search moves the
   * camera to the place's viewport, or to its point when there is none. 3848 and 4985 from the
   * export actions write selectedPositions to the chosen document. Every result, OK or not, is
   * then passed to super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      if (requestCode == 4229) {
        Place place = Autocomplete.getPlaceFromIntent(data);
        if (map != null) {
            LatLngBounds bounds = place.getViewport();
            if (bounds != null) {
                // Padding 0 fits the viewport to the edges of the map view, with no animation.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            }
            else {
                map.moveCamera(CameraUpdateFactory.newLatLng(place.getLatLng()));
            }
        }
      }
      else if (requestCode == 3848) {
        if (data != null) {
          Uri uri = data.getData();
          if (uri != null) {
            // The toast only announces the start. The callback receives the outcome and empties
            // selectedPositions on success and on failure.
            Toast.makeText(this, R.string.message_exporting, Toast.LENGTH_LONG).show();
            TrackExporter.exportGpx(this, uri, selectedPositions, new GpxExportCallback(this));
          }
        }
      }
      else if (requestCode == 4985) {
        if (data != null) {
          Uri uri = data.getData();
          if (uri != null) {
            Toast.makeText(this, R.string.message_exporting, Toast.LENGTH_LONG).show();
            TrackExporter.exportKml(PhotoMapActivity.this, uri, selectedPositions, new KmlExportCallback(this));
          }
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Theme, window flags, time zone, list flags and selectedStage are all set before super.onCreate
   * runs, and views are looked up only after it. The method ends with updateList and a menu
   * refresh so the first screen matches the saved flags.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    Theming.applyTheme(this);
    TranslucentWindowHelper.applyTranslucentFlags(this, true, true);

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    timeZone = SettingsPrefs.getTimeZone(prefs);

    // Flags live in a private preferences file named after the activity. Defaults turn photos,
    // path, logging and stays on, hide the list and pick sections as the list kind. The three
    // list-kind keys differ from their field names, and onPause must write the same keys.
    final SharedPreferences pm = getSharedPreferences("PhotoMapActivity", Context.MODE_PRIVATE);
    showPhotos = pm.getBoolean("showPhotos", true);
    showPolylinePhotos = pm.getBoolean("showPolylinePhotos", true);
    showGeoLogging = pm.getBoolean("showGeoLogging", true);
    showDurationOfStay = pm.getBoolean("showDurationOfStay", true);
    showList = pm.getBoolean("showList", false);
    showSections = pm.getBoolean("showListOfSections", true);
    showLoggedPositions = pm.getBoolean("showListOfLoggedPositions", false);
    showStayDurations = pm.getBoolean("showListOfDurationOfStay", false);
    // selectedStage comes only from saved state, so a fresh start begins with no stage.
    if (savedInstanceState != null) {
      selectedStage = (DateRange) savedInstanceState.getSerializable("selectedStage");
    }
    else {
      selectedStage = null;
    }

    super.onCreate(savedInstanceState);

    // Stores the system-bar insets and applies them at once through onMapSetup. The insets are
    // returned unchanged, so child views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mapLayout), new OnApplyWindowInsetsListener() {
      @Override
      public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets insets =
            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Keep the insets as margins of the map controls.
        marginLeft = insets.left;
        marginTop = insets.top;
        marginRight = insets.right;
        marginBottom = insets.bottom;
        onMapSetup();
        return windowInsets;
      }
    });

    ((TextView) findViewById(R.id.attribution)).setMovementMethod(LinkMovementMethod.getInstance());

    // Both arrows start hidden, and updateList shows the right one. Each arrow flips showList,
    // rebuilds the list and refreshes the menu so the list-mode item follows.
    final View upTouchTarget = findViewById(R.id.map_expand_less);
    upTouchTarget.setVisibility(View.GONE);
    upTouchTarget.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setShowList(PhotoMapActivity.this, true);
        updateList();
        invalidateOptionsMenu();
      }
    });

    final View downTouchTarget = findViewById(R.id.map_expand_more);
    downTouchTarget.setVisibility(View.GONE);
    downTouchTarget.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setShowList(PhotoMapActivity.this, false);
        updateList();
        invalidateOptionsMenu();
      }
    });

    // The attribution picture is taken now, because the snapshot arrives later in onSnapshotReady.
    // A hidden view, or one with zero width or height, gives no picture.
    findViewById(R.id.map_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (map == null)
          return;
        final View attributionView = findViewById(R.id.attribution);
        if (attributionView.getVisibility() != View.VISIBLE || attributionView.getWidth() == 0
            || attributionView.getHeight() == 0) {
          attributionBitmap = null;
        }
        else {
          attributionBitmap =
              Bitmap.createBitmap(attributionView.getWidth(), attributionView.getHeight(), Bitmap.Config.ARGB_8888);
          attributionView.draw(new Canvas(attributionBitmap));
        }
        map.snapshot(PhotoMapActivity.this);
      }
    });

    // types 14 to 17 can step to the next or previous folder
    final PhotoFolder folder = getObjectFolder();
    // Loads the stored time zones and asks FileUtils.getPeriodItem for the folder one step away:
    // +1 forward, -1 back. It then finishes this activity and starts a new one for that folder,
    // keeping GET_CONTENT mode through activityLauncher.
    android.view.View forward = findViewById(R.id.menu_forward);
    switch (folder.getType()) {
    case 14:
    case 15:
    case 16:
    case 17:
      forward.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Map timeZones = ObjectDatabase.getInstance(PhotoMapActivity.this).loadTimezones();
          ObjectDatabase.release();
          final TimeZone fTimeZone = timeZone;
          PhotoFolder nextFolder = FileUtils.getPeriodItem(folder, PhotoMapActivity.this, fTimeZone, 1, timeZones);
          finish();
          final Activity activity = PhotoMapActivity.this;
          final Intent intent = new Intent(activity, PhotoMapActivity.class);
          intent.putExtra("objectFolder", (Parcelable) nextFolder);
          if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activityLauncher.launch(intent);
          }
          else
            activity.startActivity(intent);
        }
      });
      break;
    default:
      // Other folder types hide the arrow.
      forward.setVisibility(View.GONE);
      break;
    }
    // The same variable is reused for the backward arrow, which mirrors the forward one with a
    // step of -1.
    forward = findViewById(R.id.menu_backward);
    switch (folder.getType()) {
    case 14:
    case 15:
    case 16:
    case 17:
      forward.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Map timeZones = ObjectDatabase.getInstance(PhotoMapActivity.this).loadTimezones();
          ObjectDatabase.release();
          final TimeZone fTimeZone = timeZone;
          PhotoFolder previousFolder = FileUtils.getPeriodItem(folder, PhotoMapActivity.this, fTimeZone, -1,
              timeZones);
          finish();
          final Activity activity = PhotoMapActivity.this;
          final Intent intent = new Intent(activity, PhotoMapActivity.class);
          intent.putExtra("objectFolder", (Parcelable) previousFolder);
          if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activityLauncher.launch(intent);
          }
          else
            activity.startActivity(intent);
        }
      });
      break;
    default:
      forward.setVisibility(View.GONE);
      break;
    }

    // The list starts hidden as a one-column grid, and updateList below decides whether it shows.
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setVisibility(View.GONE);
    recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
    final ActionBar actionBar = getSupportActionBar();
    // One dimmed drawable backs the action bar and its stacked and split bars.
    final Drawable drawable = Theming.dimDrawable();
    actionBar.setBackgroundDrawable(drawable);
    actionBar.setStackedBackgroundDrawable(drawable);
    actionBar.setSplitBackgroundDrawable(drawable);

    // Runs after all listeners exist. The menu refresh afterwards lets onPrepareOptionsMenu see
    // the listVisible that updateList set.
    updateList();

    invalidateOptionsMenu();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_photo_map, menu);
    return true;
  }

  /**
   * The three list kinds are exclusive: choosing one clears the other two flags and rebuilds the
   * list. Overlay toggles flip their flag, mirror it in the check mark and redraw. Map types also
   * save the choice and clear any tile provider. menu_map is handled with no action, and unknown
   * items go to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home)
      finish();
    else if (itemId == R.id.menu_list_logged_positions) {
      showLoggedPositions = true;
      showSections = false;
      showStayDurations = false;
      updateList();
      item.setChecked(true);
    }
    else if (itemId == R.id.menu_list_sections) {
      showLoggedPositions = false;
      showSections = true;
      showStayDurations = false;
      updateList();
      item.setChecked(true);
    }
    else if (itemId == R.id.menu_list_duration_of_stay) {
      showLoggedPositions = false;
      showSections = false;
      showStayDurations = true;
      updateList();
      item.setChecked(true);
    }
    else if (itemId == R.id.menu_search) {
      // Set the fields to specify which types of place data to return after the user has made a selection.
      List<Place.Field> fields = new ArrayList<>();
      fields.add(Place.Field.LAT_LNG);
      fields.add(Place.Field.VIEWPORT);
      // Start the autocomplete intent.
      Intent intent = new Autocomplete.IntentBuilder(
          AutocompleteActivityMode.OVERLAY, fields).build(this);
      // Request code 4229 sends the picked place to onActivityResult. Only LAT_LNG and VIEWPORT
      // are requested, and those are the only fields that handler reads.
      startActivityForResult(intent, 4229);
    }
    else if (itemId == R.id.menu_tiles) {
      // Switching to the grid or AR view replaces this activity. In GET_CONTENT mode,
      // FLAG_ACTIVITY_FORWARD_RESULT lets the new activity answer this activity's caller directly.
      final Intent intent = new Intent(this, PhotoGridActivity.class);
      intent.putExtra("objectFolder", (Parcelable) getObjectFolder());
      if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      }
      startActivity(intent);
      finish();
    }
    else if (itemId == R.id.menu_ar) {
      final Intent intent = new Intent(this, PhotoCompassActivity.class);
      intent.putExtra("objectFolder", (Parcelable) getObjectFolder());
      if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      }
      startActivity(intent);
      finish();
    }
    else if (itemId == R.id.menu_show_photos) {
      showPhotos = !showPhotos;
      item.setChecked(showPhotos);
      updateMapObjects(false, true);
    }
    else if (itemId == R.id.menu_show_path) {
      showPolylinePhotos = !showPolylinePhotos;
      item.setChecked(showPolylinePhotos);
      updateMapObjects(false, false);
    }
    else if (itemId == R.id.menu_show_geo_logging) {
      showGeoLogging = !showGeoLogging;
      item.setChecked(showGeoLogging);
      updateMapObjects(false, false);
    }
    else if (itemId == R.id.menu_show_duration_of_stay) {
      showDurationOfStay = !showDurationOfStay;
      item.setChecked(showDurationOfStay);
      updateMapObjects(false, false);
    }
    else if (itemId == R.id.menu_map) {
    }
    else if (itemId == R.id.menu_map_normal) {
      // Without a map, map-type items change nothing but still count as handled.
      if (map == null)
        return true;
      saveMapType(GoogleMap.MAP_TYPE_NORMAL);
      map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      map.resetMinMaxZoomPreference();
      setTileProvider(null);
      item.setChecked(true);
      updateMapObjects(true, false);
    }
    else if (itemId == R.id.menu_map_satellite) {
      if (map == null)
        return true;
      saveMapType(GoogleMap.MAP_TYPE_SATELLITE);
      map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      map.resetMinMaxZoomPreference();
      setTileProvider(null);
      item.setChecked(true);
      updateMapObjects(true, false);
    }
    else if (itemId == R.id.menu_map_terrain) {
      if (map == null)
        return true;
      saveMapType(GoogleMap.MAP_TYPE_TERRAIN);
      map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
      map.resetMinMaxZoomPreference();
      setTileProvider(null);
      item.setChecked(true);
      updateMapObjects(true, false);
    }
    else if (itemId == R.id.menu_map_hybrid) {
      if (map == null)
        return true;
      saveMapType(GoogleMap.MAP_TYPE_HYBRID);
      map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      map.resetMinMaxZoomPreference();
      setTileProvider(null);
      item.setChecked(true);
      updateMapObjects(true, false);
    }
    else
      return super.onOptionsItemSelected(item);

    return true;
  }

  @Override
  public void onPause() {
    // Saved with apply() on every pause, so the flags survive to the next launch. The keys match
    // those read in onCreate.
    super.onPause();
    getSharedPreferences("PhotoMapActivity", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("showPhotos", showPhotos)
        .putBoolean("showPolylinePhotos", showPolylinePhotos)
        .putBoolean("showGeoLogging", showGeoLogging)
        .putBoolean("showDurationOfStay", showDurationOfStay)
        .putBoolean("showList", showList)
        .putBoolean("showListOfSections", showSections)
        .putBoolean("showListOfLoggedPositions", showLoggedPositions)
        .putBoolean("showListOfDurationOfStay", showStayDurations)
        .apply();
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Type 18 folders always list stays, so their list-kind menu is hidden. Other folders show it
    // only when the list is both wanted and available.
    switch (getObjectFolder().getType()) {
    case 18:
      menu.findItem(R.id.menu_list_mode).setVisible(false);
      break;
    default:
      menu.findItem(R.id.menu_list_mode).setVisible(showList && listVisible);
      break;
    }
    // Only one list kind is checked. If several flags were set, sections win, then logged
    // positions.
    if (showSections)
      menu.findItem(R.id.menu_list_sections).setChecked(true);
    else if (showLoggedPositions)
      menu.findItem(R.id.menu_list_logged_positions).setChecked(true);
    else if (showStayDurations)
      menu.findItem(R.id.menu_list_duration_of_stay).setChecked(true);
    menu.findItem(R.id.menu_map).setChecked(true);
    menu.findItem(R.id.menu_show_photos).setChecked(showPhotos);
    menu.findItem(R.id.menu_show_path).setChecked(showPolylinePhotos);
    menu.findItem(R.id.menu_show_geo_logging).setChecked(showGeoLogging);
    menu.findItem(R.id.menu_show_duration_of_stay).setChecked(showDurationOfStay);

    // Map types 5 and 6 also check the normal entry. Any value not listed checks no map-type
    // entry.
    switch (getMapType()) {
    case GoogleMap.MAP_TYPE_NORMAL:
    case 5:
    case 6:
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
      break;
    }

    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only a non-null stage is stored. onCreate reads a missing key back as null.
    if (selectedStage != null)
      outState.putSerializable("selectedStage", selectedStage);
  }

  /**
   * Draws the attribution picture onto the snapshot, then writes the snapshot as a JPEG at quality
   * 90 to a unique file in the public PhotoMap directory. The media scanner is asked to index the
   * file, and a share chooser offers it. If the file cannot be opened, a toast shows the error and
   * nothing is shared.
   */
  @Override
  public void onSnapshotReady(Bitmap bitmap) {
    FileOutputStream fos = null;
    if (attributionBitmap != null) {
      Canvas canvas = new Canvas(bitmap);
      // Anchored at the bottom-right corner. A 1080x1920 snapshot with a 400x60 attribution
      // picture gets it drawn at (680, 1860).
      canvas.drawBitmap(attributionBitmap, canvas.getWidth() - attributionBitmap.getWidth(),
          canvas.getHeight() - attributionBitmap.getHeight(), null);
      // The picture is recycled right after drawing, and the field is reset so a recycled bitmap
      // is never drawn again.
      attributionBitmap.recycle();
      attributionBitmap = null;
    }
    File rawDirectory = StorageUtil.publicDirectory("PhotoMap");
    final Uri imageUri = Uri.fromFile(StorageUtil.uniqueFile(rawDirectory));
    File file = new File(imageUri.getPath());

    try {
      fos = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
    }
    catch (FileNotFoundException ex) {
      Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
      return;
    }
    finally {
      // A failed close is ignored. The isFile check below decides whether anything is shared.
      if (fos != null) {
        try {
          fos.close();
        }
        catch (IOException e) {
        }
      }
    }

    MediaScannerConnection.scanFile(this,
        new String[] { Uri.fromFile(file).getPath() }, null,
        null);

    // The share intent is sent when the file exists; otherwise a toast reports that the snapshot
    // is missing.
    if (file.isFile()) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("image/jpeg");
      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
      intent.putExtra(Intent.EXTRA_SUBJECT, getObjectFolder().getName());
      intent.putExtra(Intent.EXTRA_TEXT, "Shared via "
          + getResources().getString(R.string.app_name) + " for Android");
      startActivity(Intent.createChooser(intent, getResources().getString(R.string.title_share)));
    }
    else
      Toast.makeText(PhotoMapActivity.this, "Snapshot not found.", Toast.LENGTH_LONG).show();
  }

  /**
   * These static accessors expose private state to other classes in this package, for example the
   * export callbacks using getSelectedPositions.
   */
  static void setShowList(PhotoMapActivity activity, boolean value) {
    activity.showList = value;
  }

  /**
   * Lets other classes rerun updateList, which also reapplies the layout and margins.
   */
  static void refreshList(PhotoMapActivity activity) {
    activity.updateList();
  }

  /**
   * Returns the shared list itself, so clearing it through here empties the exported selection.
   */
  static List getSelectedPositions() {
    return selectedPositions;
  }

  static Bitmap getAttributionBitmap(PhotoMapActivity activity) {
    return activity.attributionBitmap;
  }

  static TimeZone getTimeZone(PhotoMapActivity activity) {
    return activity.timeZone;
  }

  static Map getOverlays(PhotoMapActivity activity) {
    return activity.overlays;
  }

  static Marker getSelectedMarker(PhotoMapActivity activity) {
    return activity.selectedMarker;
  }

  static ActionMode getActionMode(PhotoMapActivity activity) {
    return activity.actionMode;
  }

  static DateRange getSelectedStage(PhotoMapActivity activity) {
    return activity.selectedStage;
  }

  static void setAttributionBitmap(PhotoMapActivity activity, Bitmap value) {
    activity.attributionBitmap = value;
  }

  static void setSelectedMarker(PhotoMapActivity activity, Marker value) {
    activity.selectedMarker = value;
  }

  static void setActionMode(PhotoMapActivity activity, ActionMode value) {
    activity.actionMode = value;
  }

  /**
   * Only the field changes. The "Stage" overlay is built from it the next time getTrackSegments
   * runs.
   */
  static void setSelectedStage(PhotoMapActivity activity, DateRange dateRange) {
    activity.selectedStage = dateRange;
  }
}
