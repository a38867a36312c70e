/*
 * Receives a map snapshot and hands it, together with the canvas, target bitmap, overlay entry and
 * file callback captured earlier, to the activity's static cell-drawing step.
 */
package app.diagram;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.GoogleMap;

public final class SnapshotListener implements GoogleMap.SnapshotReadyCallback {
  public final GeoCollageActivity controller;

  public final GeoCollageActivity.OverlayEntry listener;

  public final Canvas canvas;

  public final Bitmap bitmap;

  public final FileConsumer fileCallback;

  public SnapshotListener(GeoCollageActivity controller, GeoCollageActivity.OverlayEntry listener, Canvas canvas, Bitmap bitmap, FileConsumer fileCallback) {
    this.controller = controller;
    this.listener = listener;
    this.canvas = canvas;
    this.bitmap = bitmap;
    this.fileCallback = fileCallback;
  }

  @Override
  public final void onSnapshotReady(Bitmap snapshot) {
    // The snapshot bitmap exists only once this callback fires, so drawing the cell and passing
    // the result on to the FileConsumer must wait until then.
    GeoCollageActivity.drawCellStatic(this.controller, this.listener, this.canvas, this.bitmap, this.fileCallback, snapshot);
  }
}
