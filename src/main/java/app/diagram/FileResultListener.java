/*
 * Accepts a File as a FileConsumer and forwards it, with the activity captured at construction, to
 * the activity's static shareFile step.
 */
package app.diagram;

import java.io.File;

public final class FileResultListener implements FileConsumer {
  public final GeoCollageActivity controller;

  public FileResultListener(GeoCollageActivity controller) {
    this.controller = controller;
  }

  @Override
  public final void accept(File file) {
    GeoCollageActivity.shareFile(this.controller, file);
  }
}
