/*
 * Hosts the scan-path settings screen inside an activity that binds a scan service through
 * ScanServiceActivity. It places a ScanPathsFragment in its content area, listens for path edits
 * made in PathEditDialog and forwards them to that fragment, and asks the bound service for a scan
 * when the screen is destroyed on devices below API 29.
 */
package app.scan;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.R;
import app.scan2.ScanServiceActivity;
import app.media.MediaEvent;

public abstract class FolderSettingsActivity extends ScanServiceActivity implements PathChangeListener {

    public FolderSettingsActivity(Class serviceClass) {
        // The value 1 is handed unchanged to the ScanServiceActivity constructor.
        super(serviceClass, 1);
    }

    @Override
    protected void onServiceBound() {

    }

    @Override
    public void onPathsChanged() {
        // The fragment was put in this container by onCreate, so the cast holds as long as that
        // layout and transaction stay in place.
        ScanPathsFragment fragment = (ScanPathsFragment) getSupportFragmentManager().findFragmentById(R.id.scan_settings_content);
        fragment.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_settings_activity);

        // After a recreation the fragment manager restores the old fragment itself, so adding one
        // here again would stack a duplicate in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.scan_settings_content, ScanPathsFragment.newInstance())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Resources res = getResources();
        actionBar.setTitle(res.getString(R.string.path_settings_actionbar_title));
    }

    @Override
    protected void onDestroy() {
        MediaEvent scanService = getService();
        // Runs only when a service is bound and the API level is below 29, matching StoragePaths,
        // which returns no scan or excluded paths from API 29 on.
        if ((scanService != null) && (Build.VERSION.SDK_INT < 29)) {
            scanService.requestScan(5);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up arrow enabled in onCreate just closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
