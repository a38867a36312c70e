/*
 * Shows the SMB drives kept by NetworkDrivesStore as rows, rebuilt from the store when the screen
 * is created and again each time onDrivesChanged is called. Each row's delete and settings
 * handlers capture that drive's domain, share path and username exactly as they were read. The
 * service from getService() is used only in onDestroy. If getService() returns null there, no scan
 * is requested.
 */
package eu.brisario.photomap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.media.MediaEvent;
import app.scan.DrivesChangeListener;
import app.scan.NetworkDriveDialog;
import app.scan.NetworkDrivesStore;
import app.scan2.ScanServiceActivity;
import app.util.SmbUris;
import crypto.CryptoException;
import ui.theme.Theming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SMB network drives of NetworkDrivesStore: one row per drive with settings and delete, and
 * an add button; NetworkDriveDialog edits them. Closing requests the SMB scan.
 */
public class NetworkDrivesActivity extends ScanServiceActivity implements DrivesChangeListener {

  public NetworkDrivesActivity() {
    super(PhotoMapService.class, 1);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so the views inflated after it use that theme.
    Theming.applyTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ftp_servers);
    findViewById(R.id.ftp_servers_add_server).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes no stored values, unlike the settings button, which passes a drive's own values
        // and password.
        NetworkDriveDialog.newInstance(null, null, null, null).show(getSupportFragmentManager(), "Network Drive Dialog");
      }
    });
    // Builds the first rows the same way later changes rebuild them.
    onDrivesChanged();
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.network_drives_title);
  }

  /**
   * Rebuilds the rows. The values are passed on exactly as stored (an absent key as null), since
   * the store finds a drive again by its JSON text.
   */
  @Override
  public void onDrivesChanged() {
    final ViewGroup container = findViewById(R.id.ftp_servers_list);
    container.removeAllViews();
    // Sorting a copy leaves the store's own collection in its order; rows appear in the string
    // order of the raw JSON.
    List<String> drives = new ArrayList<String>(NetworkDrivesStore.getDrives(this));
    Collections.sort(drives);
    for (String json : drives) {
      final String domain;
      final String serverSharePath;
      final String username;
      try {
        JSONObject drive = new JSONObject(json);
        domain = drive.has("domain") ? drive.getString("domain") : null;
        serverSharePath = drive.getString("serverSharePath");
        username = drive.has("username") ? drive.getString("username") : null;
      } catch (JSONException e) {
        // An entry that does not parse or has no serverSharePath gets no row but stays in the
        // store.
        continue;
      }
      final View row = LayoutInflater.from(this).inflate(R.layout.server_dir_view, container, false);
      TextView name = row.findViewById(R.id.server_dir_view_server_name);
      // For example, username "ann" and path "host/share" show "ann@host/share"; a null or empty
      // username shows only the path.
      name.setText((username == null || username.isEmpty() ? "" : username + "@") + serverSharePath);
      row.findViewById(R.id.server_dir_view_delete_server).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            NetworkDrivesStore.removeDrive(NetworkDrivesActivity.this, domain, serverSharePath, username);
          } catch (JSONException e) {
            Toast.makeText(NetworkDrivesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            // The row stays on failure, so the list keeps showing a drive the store still holds.
            return;
          }
          // Only this row is taken out; the other rows are not rebuilt.
          container.removeView(row);
        }
      });
      row.findViewById(R.id.server_dir_view_server_settings).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String password = null;
          try {
            // A null username is looked up here as an empty string, while removeDrive receives it
            // as null.
            password = SmbUris.getStoredCredentials(NetworkDrivesActivity.this, domain, serverSharePath, username == null ? "" : username);
          } catch (CryptoException e) {
            // the dialog opens without the password
          }
          NetworkDriveDialog.newInstance(domain, serverSharePath, username, password).show(getSupportFragmentManager(), "Network Drive Dialog");
        }
      });
      container.addView(row);
    }
  }

  @Override
  protected void onDestroy() {
    // This runs before super.onDestroy.
    MediaEvent service = getService();
    if (service != null) {
      service.requestScan(7);
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Finishing returns to whichever screen started this one.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
