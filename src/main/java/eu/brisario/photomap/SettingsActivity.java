package eu.brisario.photomap;

import android.os.Bundle;
import android.view.MenuItem;

import app.dialogs.DiarySettingsFragment;
import app.scan2.ScanServiceActivity;
import ui.theme.Theming;

/**
 * Hosts the settings (DiarySettingsFragment) while bound to PhotoMapService, which the OneDrive
 * and time-zone entries use. Started with the extra "dir".
 */
public class SettingsActivity extends ScanServiceActivity {

  public SettingsActivity() {
    super(PhotoMapService.class, 1);
  }

  @Override
  protected void onServiceBound() {
    // The entries are shown once the service is there; a restored fragment is kept.
    if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
      getSupportFragmentManager().beginTransaction().replace(android.R.id.content, DiarySettingsFragment.newInstance(getIntent().getStringExtra("dir"))).commit();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Theming.applyTheme(this);
    super.onCreate(savedInstanceState);
    androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.title_settings);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
