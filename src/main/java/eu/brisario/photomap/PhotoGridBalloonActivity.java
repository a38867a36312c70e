/*
 * Shows a folder's media objects as a grid or list, like PhotoGridActivity, but it has no map,
 * compass or "Pick Preview" handling and no fling navigation. Scan callbacks reload the cursor,
 * and a pinch cycles among view modes 1, 2 and 3. Taps on type 3 or 5 objects either return a URI
 * under GET_CONTENT or open MediaGalleryActivity. A dialog about the collage function is shown
 * once, on the first creation. Sort and view modes are saved in onPause to a private preferences
 * file named after this class and read back as defaults.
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
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import cluster.ClusterItem;
import app.database.cursor.MediaCursor;
import app.database.ObjectDatabase;
import app.filelist.FileListAdapter;
import app.storage.ScanListener;
import ui.theme.Theming;
import app.ui.ObjectDialogs;
import app.ui.SettingsPrefs;
import app.util.TranslucentWindowHelper;

import java.util.Collection;

/**
 * The ScanListener start, item and finish callbacks each reload the list, and the error callback
 * is ignored.
 */
public class PhotoGridBalloonActivity extends ObjectGridActivity implements ScanListener {

    public PhotoGridBalloonActivity() {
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
        SharedPreferences preferences = getSharedPreferences(PhotoGridBalloonActivity.class.getSimpleName(), Context.MODE_PRIVATE);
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
        SharedPreferences preferences = getSharedPreferences(PhotoGridBalloonActivity.class.getSimpleName(), Context.MODE_PRIVATE);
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
            // Type 3 under GET_CONTENT returns the stored bytes, decoded with the default charset,
            // as a URI and finishes. Under any other action it opens the gallery at the tapped
            // item.
            case 3:
                String action = getIntent().getAction();
                if( "android.intent.action.GET_CONTENT".equals(action) ) {
                    Intent intent = new Intent();
                    intent.setData( Uri.parse(new String(data)) );
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, MediaGalleryActivity.class);
                    intent.putExtra("objectFolder", (Parcelable) getItem());
                    intent.putExtra("objectReference", item);
                    intent.putExtra("sortMode", getSortMode());
                    startActivity(intent);
                }
                break;
            // Type 5 always opens the gallery with the folder, the item and the sort mode.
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
            // The product of scale factors in the current pinch, plus a flag that allows only one
            // mode change per pinch.
            private float scale = 1.0F;
            private boolean thresholdReached = false;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (thresholdReached) {
                    return true;
                }

                // For example, factors 0.92 then 0.92 give about 0.846, which is below 0.85, so
                // the second event counts as a pinch-in.
                scale *= detector.getScaleFactor();

                final float zoomInThreshold = 1.15F;
                final float zoomOutThreshold = 0.85F;

                // Spreading the fingers moves 1 to 2 and 3 to 1, and pinching together moves 1 to
                // 3 and 2 to 1. A mode with no case here stays unchanged, but the gesture is still
                // marked done.
                if (scale > zoomInThreshold) {
                    thresholdReached = true;
                    switch (getViewMode()) {
                        case 1:
                            updateViewMode(2);
                            // Rebuilding the menu makes onPrepareOptionsMenu check the item for
                            // the new mode.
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
                // Resetting at each pinch start lets a new gesture switch the mode again.
                scale = 1.0F;
                thresholdReached = false;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // No action needed on scale end
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Only pinches are detected here. Returning false leaves scrolling and taps to the
        // RecyclerView.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                return false;
            }
        });

        final ActionBar supportActionBar = getSupportActionBar();
        Drawable drawable = Theming.brightDrawable();
        // The same bright drawable is used for all three action bar backgrounds.
        supportActionBar.setBackgroundDrawable(drawable);
        supportActionBar.setStackedBackgroundDrawable(drawable);
        supportActionBar.setSplitBackgroundDrawable(drawable);

        // The dialog flag lives in this activity's getPreferences file and is set to false as soon
        // as the dialog is shown, so the dialog appears only once, not on each creation.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if( preferences.getBoolean("showNewCollageFunctionDialog", true) ) {
            NewCollageDialog.newInstance().show(getSupportFragmentManager(),"New Collage Function Dialog" );
            preferences.edit().putBoolean("showNewCollageFunctionDialog", false).apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_photo_grid_balloon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if( id == android.R.id.home ) {
            finish();
            return true;
        }

        // View modes are tiles 1, small tiles 3 and list 2, the same numbers the pinch handler
        // uses.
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

        // Sort modes are numbered 0 to 5 in menu order, and onPrepareOptionsMenu uses the same
        // mapping.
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
        // The checkbox state is flipped and stored in the default preferences. The adapter then
        // switches bold text to match and rebinds every row.
        if( id == R.id.menu_show_sorting_criterion ) {
            boolean newState = !item.isChecked();
            item.setChecked(newState);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoGridBalloonActivity.this );
            SettingsPrefs.setShowSortingCriterion(prefs, newState);
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            FileListAdapter fileListAdapter = (FileListAdapter)recyclerView.getAdapter();
            fileListAdapter.setBoldText(newState);
            fileListAdapter.notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // These values come back through getDefaultSortMode and getDefaultViewMode, and apply()
        // saves them asynchronously.
        SharedPreferences preferences = getSharedPreferences(PhotoGridBalloonActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sortMode", getSortMode());
        editor.putInt("viewMode", getViewMode());
        editor.apply();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items are set from the current modes each time the menu is prepared, and a
        // value without a case leaves no item in its group checked.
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
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoGridBalloonActivity.this );
        boolean showSortingCriterion = SettingsPrefs.isShowSortingCriterion( prefs );
        menu.findItem(R.id.menu_show_sorting_criterion).setChecked(showSortingCriterion);
        return true;
    }

    @Override
    public void onFinish(int files) {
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
            mode.finish();
            return true;
        }
        return false;
    }
}
