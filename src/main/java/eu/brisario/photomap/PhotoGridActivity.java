/*
 * Shows the media objects of one folder as a grid or list and reloads its cursor on every scan
 * callback. Tapping an object reads its description type and data from ObjectDatabase. Depending
 * on that type and the launching intent's action, the tap returns a URI to the caller, stores a
 * preview, or opens MediaGalleryActivity. The layout and sort order change through the options
 * menu, a pinch cycles among view modes 1, 2 and 3, and a fast horizontal fling moves to a
 * neighbouring period folder. Sort and view modes are saved in onPause to a private preferences
 * file named after the class and read back as defaults.
 */
package eu.brisario.photomap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.browser2.FileUtils;
import cluster.ClusterItem;
import app.database.cursor.MediaCursor;
import app.database.ObjectDatabase;
import eu.brisario.photomap.ar.PhotoCompassActivity;
import app.filelist.FileListAdapter;
import app.filelist.PhotoFolder;
import app.storage.ScanListener;
import ui.theme.Theming;
import app.ui.ObjectDialogs;
import app.ui.SettingsPrefs;
import app.util.TranslucentWindowHelper;

import java.util.Collection;
import java.util.Map;

/**
 * The ScanListener start, item and finish callbacks each rebuild the list from the database, and
 * the error callback does nothing.
 */
public class PhotoGridActivity extends ObjectGridActivity implements ScanListener {

    public PhotoGridActivity() {
        // Passes the gallery and folder-picker activity classes to ObjectGridActivity, which
        // decides how they are used.
        super( MediaGalleryActivity.class, FolderPickerActivity.class );
    }

    @Override
    public void showRemoveGeoPositionsDialog(Collection selectList) {
        ObjectDialogs.showRemoveGeoPositionsDialog(getSupportFragmentManager(), selectList);
    }

    @Override
    public void onStart(int totalNumberOfFiles) {
        refreshCursor(getSortMode(), isDescending(), false);
    }

    @Override
    protected int getDefaultSortMode() {
        SharedPreferences preferences = getSharedPreferences(PhotoGridActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences.getInt("sortMode", 1);
    }

    @Override
    protected boolean isDescending() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return SettingsPrefs.isGeoOnly(prefs);
    }

    @Override
    public void onError(int totalNumberOfFiles) {
        //nothing to do
    }

    @Override
    public void onItem(int files, Uri absoluteFilename) {
        refreshCursor(getSortMode(), isDescending(), false);
    }

    @Override
    protected int getDefaultViewMode() {
        SharedPreferences preferences = getSharedPreferences(PhotoGridActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int mode = preferences.getInt("viewMode", 1);
        if( getIntent().getExtras() != null ) {
            mode = getIntent().getExtras().getInt("viewMode", mode);
        }
        return mode;
    }

    @Override
    protected boolean isGroupingEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return SettingsPrefs.isMiles(prefs);
    }

    @Override
    protected boolean isSelectionEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return SettingsPrefs.isShowSortingCriterion(prefs);
    }

    @Override
    public void onObjectClicked(ClusterItem item) {
        MediaCursor cursor = ObjectDatabase.getInstance( this ).queryObjectByKey(item);
        Short descriptionType = null;
        byte[] data = null;
        if( cursor.moveToFirst() ) {
            descriptionType = cursor.getDescriptionType();
            data =  cursor.getData();
        }
        cursor.close();
        ObjectDatabase.release();
        if( descriptionType == null ) {
            return;
        }
        short typ = descriptionType;
        switch( typ ) {
            // Type 3 depends on the action. GET_CONTENT hands the stored data back as a URI and
            // finishes, "Pick Preview" saves the tapped item as the folder's preview and finishes,
            // and any other action opens the gallery at the item.
            case 3:
                String action = getIntent().getAction();
                if( "android.intent.action.GET_CONTENT".equals(action) ) {
                    Intent intent = new Intent();
                    // The stored bytes are decoded with the platform default charset before being
                    // parsed as a URI.
                    intent.setData( Uri.parse(new String(data)) );
                    setResult(RESULT_OK, intent);
                    finish();
                } else if( "Pick Preview".equals(action) ) {
                    // The database is fetched again because it was already released after the
                    // lookup above.
                    ObjectDatabase.getInstance(this).storePreview(getItem(), item);
                    ObjectDatabase.release();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The gallery gets the current folder, the tapped item and the sort mode, so
                    // it can open at that item in the same order as the grid.
                    Intent intent = new Intent(this, MediaGalleryActivity.class);
                    intent.putExtra("objectFolder", (Parcelable) getItem());
                    intent.putExtra("objectReference", item);
                    intent.putExtra("sortMode", getSortMode());
                    startActivity(intent);
                }
                break;
            // Type 5 always opens the gallery, whatever the launching action, so it never returns
            // a result to a GET_CONTENT caller.
            case 5:
                Intent intent = new Intent(this, MediaGalleryActivity.class);
                intent.putExtra("objectFolder", (Parcelable) getItem());
                intent.putExtra("objectReference", item);
                intent.putExtra("sortMode", getSortMode());
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and translucent flags are set before super.onCreate, so they are in place for
        // anything the base class creates.
        Theming.applyTheme(this);
        TranslucentWindowHelper.applyTranslucentFlags(this, true, true);
        super.onCreate(savedInstanceState);

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            // scale holds the product of the detector's scale factors since the pinch began, and
            // thresholdReached limits each pinch to at most one view-mode change.
            private float scale = 1.0F;
            private boolean thresholdReached = false;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (thresholdReached) {
                    return true;
                }

                // For example, three events with factor 1.05 give 1.05 × 1.05 × 1.05 ≈ 1.158,
                // which passes 1.15 on the third event.
                scale *= detector.getScaleFactor();

                final float zoomInThreshold = 1.15F;
                final float zoomOutThreshold = 0.85F;

                // Spreading the fingers moves tiles (1) to list (2) and small tiles (3) to tiles
                // (1), and a list stays a list. Either way the gesture is marked done, so no
                // further change happens until the fingers lift and a new pinch begins.
                if (scale > zoomInThreshold) {
                    thresholdReached = true;
                    switch (getViewMode()) {
                        case 1:
                            updateViewMode(2);
                            // Rebuilding the menu lets onPrepareOptionsMenu check the item for the
                            // new mode.
                            invalidateOptionsMenu();
                            scale = 1.0F;
                            break;
                        case 3:
                            updateViewMode(1);
                            invalidateOptionsMenu();
                            scale = 1.0F;
                            break;
                    }
                    return true;
                } else if (scale < zoomOutThreshold) {
                    thresholdReached = true;
                    switch (getViewMode()) {
                        case 1:
                            updateViewMode(3);
                            invalidateOptionsMenu();
                            scale = 1.0F;
                            break;
                        case 2:
                            updateViewMode(1);
                            invalidateOptionsMenu();
                            scale = 1.0F;
                            break;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Both fields are reset here, so each new pinch starts from 1.0 and can switch the
                // mode again.
                scale = 1.0F;
                thresholdReached = false;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // No action needed on scale end
            }
        });

        // GestureDetector for fling gesture
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return false; }

            @Override
            public void onShowPress(MotionEvent e) { }

            @Override
            public boolean onSingleTapUp(MotionEvent e) { return false; }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

            @Override
            public void onLongPress(MotionEvent e) { }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only handle horizontal fling
                final float HORIZONTAL_FLING_THRESHOLD_MM = 140F;
                // A fling counts as horizontal only when 0.7 × |vx| > |vy|, so the horizontal
                // speed must be more than about 1.43 times the vertical speed.
                if (Math.abs(velocityX) * 0.7F > Math.abs(velocityY)) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // One millimetre converted to pixels for this screen, so the speed threshold
                    // is 140 mm per second whatever the density. At 160 dpi, 1 mm ≈ 6.3 px, so the
                    // fling needs about 882 px/s.
                    float threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
                            1.0F, metrics);
                    float minSwipePx = threshold * HORIZONTAL_FLING_THRESHOLD_MM;
                    if (Math.abs(velocityX) >= minSwipePx) {
                        final ObjectDatabase objectDatabase = ObjectDatabase.getInstance(PhotoGridActivity.this);
                        Map map = objectDatabase.loadTimezones();
                        ObjectDatabase.release();
                        // A leftward fling (negative velocityX) passes 1 and a rightward fling
                        // passes -1. The stored time zones and the time-zone setting are passed
                        // along to pick the neighbouring period. A null result leaves the folder
                        // unchanged, but the fling is still consumed.
                        PhotoFolder move = FileUtils.getPeriodItem(getItem(), PhotoGridActivity.this, SettingsPrefs.getTimeZone(PreferenceManager.getDefaultSharedPreferences(PhotoGridActivity.this)), velocityX < 0 ? 1 : -1, map);
                        if (move != null) {
                            showObjectFolder(move);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Every event goes to the pinch detector, and the fling detector sees events only while no
        // pinch is in progress, so two-finger moves don't count as flings. Returning false lets
        // the RecyclerView still scroll and handle taps.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });


        final ActionBar supportActionBar = getSupportActionBar();
        Drawable drawable = Theming.brightDrawable();
        // The same bright drawable is used for the normal, stacked and split action bar
        // backgrounds.
        supportActionBar.setBackgroundDrawable(drawable);
        supportActionBar.setStackedBackgroundDrawable(drawable);
        supportActionBar.setSplitBackgroundDrawable(drawable);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_photo_grid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button just finishes the activity.
        if( id == android.R.id.home ) {
            finish();
            return true;
        }
        // The map view opens with the current folder and this activity finishes. Under GET_CONTENT
        // it repeats that action with FLAG_ACTIVITY_FORWARD_RESULT, so the map's result goes
        // straight to the caller that started this grid.
        if( id == R.id.menu_map ) {
            Intent i = new Intent(this, PhotoMapActivity.class );
            i.putExtra("objectFolder", (Parcelable) getItem());
            String action = getIntent().getAction();
            if( "android.intent.action.GET_CONTENT".equals(action) ) {
                i.setAction("android.intent.action.GET_CONTENT");
                i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(i);
            finish();
            return true;
        }
        // Menu view modes match the pinch handler: tiles is 1, small tiles is 3 and list is 2.
        if( id == R.id.menu_tiles ) {
            item.setChecked(true);
            updateViewMode(1);
            return true;
        }
        if( id == R.id.menu_small_tiles ) {
            item.setChecked(true);
            updateViewMode(3);
            return true;
        }
        if( id == R.id.menu_list ) {
            item.setChecked(true);
            updateViewMode(2);
            return true;
        }
        // The compass view is launched the same way as the map view, including result forwarding
        // under GET_CONTENT.
        if( id == R.id.menu_ar ) {
            Intent i = new Intent(this, PhotoCompassActivity.class);
            i.putExtra("objectFolder", (Parcelable) getItem());
            String action = getIntent().getAction();
            if( "android.intent.action.GET_CONTENT".equals(action) ) {
                i.setAction("android.intent.action.GET_CONTENT");
                i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(i);
            finish();
            return true;
        }

        // Sort modes are 0 date newest, 1 date oldest, 2 distance shortest, 3 distance longest, 4
        // name A–Z and 5 name Z–A, and onPrepareOptionsMenu checks items by the same numbers.
        if( id == R.id.menu_sort_by_date_newest_first ) {
            item.setChecked(true);
            setSortMode(0);
            return true;
        }
        if( id == R.id.menu_sort_by_date_oldest_first ) {
            item.setChecked(true);
            setSortMode(1);
            return true;
        }
        if( id == R.id.menu_sort_by_distance_shortest_first ) {
            item.setChecked(true);
            setSortMode(2);
            return true;
        }
        if( id == R.id.menu_sort_by_distance_longest_first ) {
            item.setChecked(true);
            setSortMode(3);
            return true;
        }
        if( id == R.id.menu_sort_by_name_a_z ) {
            item.setChecked(true);
            setSortMode(4);
            return true;
        }
        if( id == R.id.menu_sort_by_name_z_a ) {
            item.setChecked(true);
            setSortMode(5);
            return true;
        }
        // The checkbox is flipped by hand and written to the default preferences, where
        // isSelectionEnabled and onPrepareOptionsMenu read it. The adapter is then told to use
        // bold text to match, and every row is rebound.
        if( id == R.id.menu_show_sorting_criterion ) {
            boolean newState = !item.isChecked();
            item.setChecked(newState);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoGridActivity.this );
            SettingsPrefs.setShowSortingCriterion(prefs, newState);
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            FileListAdapter fileListAdapter = (FileListAdapter)recyclerView.getAdapter();
            fileListAdapter.setBoldText(newState);
            fileListAdapter.notifyDataSetChanged();
            return true;
        }

        // Unhandled ids go to ObjectGridActivity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // These are the keys getDefaultSortMode and getDefaultViewMode read on the next launch,
        // and apply() writes them without blocking the pause.
        SharedPreferences preferences = getSharedPreferences(PhotoGridActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sortMode", getSortMode());
        editor.putInt("viewMode", getViewMode());
        editor.apply();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String action = getIntent().getAction();
        // In "Pick Preview" mode the view-mode submenu is hidden.
        if("Pick Preview".equals(action)) {
            menu.findItem(R.id.menu_view_mode).setVisible(false);
        }
        // The checked items are set from the current modes each time the menu is prepared, and a
        // mode outside the listed cases leaves no item in its group checked.
        switch (getViewMode()) {
            case 2:
                menu.findItem(R.id.menu_list).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.menu_tiles).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.menu_small_tiles).setChecked(true);
                break;
        }
        int sortMode = getSortMode();
        switch (sortMode) {
            case 0:
                menu.findItem(R.id.menu_sort_by_date_newest_first).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.menu_sort_by_date_oldest_first).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.menu_sort_by_distance_shortest_first).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.menu_sort_by_distance_longest_first).setChecked(true);
                break;
            case 4:
                menu.findItem(R.id.menu_sort_by_name_a_z).setChecked(true);
                break;
            case 5:
                menu.findItem(R.id.menu_sort_by_name_z_a).setChecked(true);
                break;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoGridActivity.this );
        boolean showSortingCriterion = SettingsPrefs.isShowSortingCriterion( prefs );
        menu.findItem(R.id.menu_show_sorting_criterion).setChecked(showSortingCriterion);
        return true;
    }

    @Override
    public void onFinish(int files) {
        // The scan is over, so the list is reloaded one last time.
        refreshCursor(getSortMode(), isDescending(), false);
    }

    @Override
    public void showDeleteDialog(Collection selectList) {
        ObjectDialogs.showDeleteDialog(getSupportFragmentManager(), selectList);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if( id == R.id.menu_collage ) {
            Intent i = new Intent(this, CollageActivity.class );
            i.putExtra("uris", getSelectedUris() );
            startActivity(i);
            return true;
        }
        return false;
    }
}
