/*
 * Local folder settings screen bound to PhotoMapService, applying the app theme before the base
 * class creates its window.
 */
package eu.brisario.photomap;

import android.os.Bundle;

import app.scan.FolderSettingsActivity;
import ui.theme.Theming;

public class LocalDirsActivity extends FolderSettingsActivity {

  public LocalDirsActivity() {
    super(PhotoMapService.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Theming.applyTheme(this);
    super.onCreate(savedInstanceState);
  }
}
