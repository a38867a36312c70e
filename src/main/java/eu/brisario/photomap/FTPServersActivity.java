/*
 * FTP server list screen bound to PhotoMapService, applying the app theme before the base class
 * creates its window.
 */
package eu.brisario.photomap;

import android.os.Bundle;

import app.scan.FtpServersBaseActivity;
import ui.theme.Theming;

public class FTPServersActivity extends FtpServersBaseActivity {

  public FTPServersActivity() {
    super(PhotoMapService.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Theming.applyTheme(this);
    super.onCreate(savedInstanceState);
  }
}
