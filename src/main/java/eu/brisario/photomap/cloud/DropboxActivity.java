/*
 * Shows a Dropbox fragment in a single-container layout with an up button, and when the activity
 * is destroyed it asks the object returned by getService() for a scan with code 8. The constructor
 * passes PhotoMapService.class and 1 to ScanServiceActivity. onCreate adds the fragment only on a
 * fresh start, and the home button just finishes the activity.
 */
package eu.brisario.photomap.cloud;

import android.os.Bundle;
import android.view.MenuItem;

import app.scan2.ScanServiceActivity;
import drives.DropboxFragment;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.R;
import app.media.MediaEvent;
import ui.theme.Theming;

public class DropboxActivity extends ScanServiceActivity {
    public DropboxActivity() {
        super(PhotoMapService.class, 1);
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);

        // After recreation the FragmentManager restores the fragment it already holds, so adding
        // it again here would stack a second copy.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, DropboxFragment.newInstance()).commit();
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Dropbox");
    }

    @Override
    protected void onDestroy() {
        MediaEvent backCloudEvent = getService();
        // getService() can return null, and in that case no scan is requested.
        if(null != backCloudEvent) {
            backCloudEvent.requestScan(8);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
