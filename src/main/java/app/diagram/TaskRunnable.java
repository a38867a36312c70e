/*
 * Defers placing a marker for the loader thread object as a Runnable, holding an index and a
 * GeoPoint2 captured at construction.
 */
package app.diagram;

import geo.GeoPoint2;

public final class TaskRunnable implements Runnable {
  public final GeoCollageActivity.MarkerLoadThread holder;

  public final int index;

  public final GeoPoint2 callback;

  public TaskRunnable(GeoCollageActivity.MarkerLoadThread holder, int index, GeoPoint2 callback) {
    this.holder = holder;
    this.index = index;
    this.callback = callback;
  }

  @Override
  public final void run() {
    // The index and point are passed on unchanged to the static placeMarkerFor step.
    GeoCollageActivity.MarkerLoadThread.placeMarkerFor(this.holder, this.index, this.callback);
  }
}
