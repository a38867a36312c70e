/*
 * Backup and restore screen that waits for the PhotoMapService binding, then fills its content
 * area with a fragment for the directory in the "dir" extra; the action bar's up button closes it.
 */
package eu.brisario.photomap;

import android.os.Bundle;
import android.view.MenuItem;

import app.dialogs.BackupRestoreFragment;
import app.scan2.ScanServiceActivity;
import ui.theme.Theming;

public class BackupRestoreActivity extends ScanServiceActivity {

  public BackupRestoreActivity() {
    super(PhotoMapService.class, 2);
  }

  @Override
  protected void onServiceBound() {
    // The fragment is created here, not in onCreate, so it appears only after the service is
    // bound; the intent must carry extras.
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, BackupRestoreFragment.newInstance(getIntent().getExtras().getString("dir"))).commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so it is in place when the base class sets up the
    // window.
    Theming.applyTheme(this);
    super.onCreate(savedInstanceState);
    androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.title_backup_restore);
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
