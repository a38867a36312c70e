/*
 * Shows a Google Drive fragment in a single-container layout with an up button, and on destruction
 * asks the object returned by getService() for a scan with code 9. onCreate asks for GET_ACCOUNTS
 * when it is not already granted. onRequestPermissionsResult then closes the screen if that
 * request comes back denied or empty. If the permission is already held, no request is made and
 * the callback never runs with code 8475.
 */
package eu.brisario.photomap.cloud;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scan2.ScanServiceActivity;
import drives.GoogleDriveFragment;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.R;
import app.media.MediaEvent;
import ui.theme.Theming;

import java.util.ArrayList;
import java.util.List;

public class GoogleDriveActivity extends ScanServiceActivity {
    public GoogleDriveActivity() {
        super(PhotoMapService.class, 1);
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Google Drive");

        // Only GET_ACCOUNTS can be added, so the list holds zero or one entry, and grantResults[0]
        // in the callback always refers to it.
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }

        if(!permissions.isEmpty()) {
            String[] array = new String[permissions.size()];
            // The request runs asynchronously, so the layout and fragment below are still set up
            // while the permission dialog is showing.
            ActivityCompat.requestPermissions(this, permissions.toArray(array), 8475);
        }

        setContentView(R.layout.frame_layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, GoogleDriveFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        MediaEvent backCloudEvent = getService();
        if(null != backCloudEvent) {
            backCloudEvent.requestScan(9);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 8475) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is treated the same as a denial, so the activity finishes.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                finish();
            }
        }
    }
}
