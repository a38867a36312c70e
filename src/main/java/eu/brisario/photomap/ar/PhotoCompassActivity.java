/*
 * Hosts the AR fragment for a photo folder passed in the intent, asks for camera and location
 * permissions, and offers menu switches to the map and grid views. The folder extra is read in
 * onCreate and again when a permission answer arrives. A granted answer replaces the fragment with
 * a new one for the same folder. Both switch actions pass the folder on, keep a content-picking
 * request's action and forwarding flag, and then finish this activity.
 */
package eu.brisario.photomap.ar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.filelist.PhotoFolder;
import ui.theme.Theming;

import eu.brisario.photomap.PhotoGridActivity;
import eu.brisario.photomap.PhotoMapActivity;
import eu.brisario.photomap.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoCompassActivity extends AppCompatActivity {

    private PhotoFolder folder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);

        folder = (PhotoFolder) getIntent().getSerializableExtra("objectFolder");
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ARFragment.newInstance(folder))
                    .commit();
        }

        List<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera is asked for in the same request as location, request code 2, which is
            // handled in onRequestPermissionsResult.
            missingPermissions.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // All missing permissions go into one request, so a single result callback answers them.
        if (!missingPermissions.isEmpty()) {
            String[] permissions = missingPermissions.toArray(new String[]{});
            int xored = 5 ^ 2;
            ActivityCompat.requestPermissions(this, permissions, 2);
        }

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        // The title is the folder's name, so the objectFolder extra must be present.
        bar.setTitle(folder.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_photo_compass, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_map) {
            Intent intent = new Intent(this, PhotoMapActivity.class);
            // The cast selects the Parcelable overload of putExtra; this activity reads the same
            // extra with getSerializableExtra.
            intent.putExtra("objectFolder", (Parcelable) folder);
            // When this screen was opened to pick content, the next screen keeps that action and
            // forwards its result to the original caller, since this one finishes right after.
            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(intent);
            finish();
            return true;
        } else if (id == R.id.menu_tiles) {
            Intent intent = new Intent(this, PhotoGridActivity.class);
            intent.putExtra("objectFolder", (Parcelable) folder);
            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the AR entry to mark this as the current view.
        MenuItem menuItem = menu.findItem(R.id.menu_ar);
        menuItem.setChecked(true);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults is checked; with the order used in onCreate, that
        // is the camera when it was missing, and otherwise coarse location.
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PhotoFolder folder = (PhotoFolder) getIntent().getSerializableExtra("objectFolder");
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ARFragment.newInstance(folder))
                        .commit();
            }
        }
    }
}
