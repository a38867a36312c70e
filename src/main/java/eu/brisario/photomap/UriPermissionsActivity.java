package eu.brisario.photomap;

import android.os.Bundle;

import app.scan.GrantedFoldersBaseActivity;
import ui.theme.Theming;

/**
 * The granted folders (document trees) this app scans, on PhotoMapService.
 */
public class UriPermissionsActivity extends GrantedFoldersBaseActivity {

  public UriPermissionsActivity() {
    super(PhotoMapService.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Theming.applyTheme(this);
    super.onCreate(savedInstanceState);
  }
}
