/*
 * Folder browser for choosing a destination folder for the objects in the intent's "objects"
 * extra, showing their count in the action bar. Rename and create-folder requests from the folder
 * list open dialogs, and the time zone read from settings reaches the base browser through
 * getTimeZone.
 */
package eu.brisario.photomap;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;

import java.util.HashSet;
import java.util.TimeZone;

import browser.BrowserActivity;
import app.dialogs.FileOperationDialog;
import app.storage.ScanListener;
import app.ui.ObjectDialogs;
import app.ui.SettingsPrefs;
import app.util.TranslucentWindowHelper;
import ui.theme.Theming;
import folders.FolderActionListener;

public class FolderPickerActivity extends BrowserActivity implements ScanListener, FolderActionListener {

  private TimeZone timeZone;

  public FolderPickerActivity() {
    super(PhotoMapService.class, FolderMenuActions.INSTANCE);
  }

  /**
   * Of the scan callbacks only onError acts, by turning off the loading state; start, item and
   * finish are ignored.
   */
  @Override
  public void onStart(int jobCode) {
  }

  @Override
  public void onItem(int jobCode, Uri objectUri) {
  }

  @Override
  public void onError(int jobCode) {
    this.setLoading(false);
  }

  @Override
  public void onFinish(int jobCode) {
  }

  /**
   * Translucent flags and the overlay feature are requested before super.onCreate, since window
   * features must be set before content is added. One bright drawable backs the regular, stacked
   * and split bar areas.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Theming.applyTheme(this);
    timeZone = SettingsPrefs.getTimeZone(PreferenceManager.getDefaultSharedPreferences(this));
    TranslucentWindowHelper.applyTranslucentFlags(this, true, true);
    this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);
    androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
    Drawable icon = Theming.brightDrawable();
    actionBar.setBackgroundDrawable(icon);
    actionBar.setStackedBackgroundDrawable(icon);
    actionBar.setSplitBackgroundDrawable(icon);
    actionBar.setDisplayHomeAsUpEnabled(true);
    // The "objects" extra must be present; only its count is shown.
    HashSet objects = (HashSet) this.getIntent().getExtras().getSerializable("objects");
    actionBar.setTitle(R.string.title_select_destination_folder);
    actionBar.setSubtitle(objects.size() + " " + this.getResources().getString(R.string.part_objects));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRename(Uri folderUri, String folderPath) {
    ObjectDialogs.showFolderRenameDialog(this.getSupportFragmentManager(), folderUri, folderPath);
  }

  @Override
  public void onCreateFolder(Uri uri, String path) {
    // setCancelable(false) blocks dismissal by back press or an outside touch.
    androidx.fragment.app.DialogFragment dialog = FileOperationDialog.newFolderInstance(uri, path);
    dialog.setCancelable(false);
    dialog.show(this.getSupportFragmentManager(), "Create Folder Dialog");
  }

  @Override
  protected TimeZone getTimeZone() {
    return timeZone;
  }
}
