/*
 * Defers the owner's asynchronous track-adding step as a Runnable, holding the polyline options
 * captured at construction.
 */
package app.diagram;

import com.google.android.gms.maps.model.PolylineOptions;

public final class PolylineRunnable implements Runnable {
  public final GeoCollageActivity.MapAreaInitializer owner;

  public final PolylineOptions options;

  public PolylineRunnable(GeoCollageActivity.MapAreaInitializer owner, PolylineOptions options) {
    this.owner = owner;
    this.options = options;
  }

  @Override
  public final void run() {
    GeoCollageActivity.MapAreaInitializer.addTrackAsyncFor(this.owner, this.options);
  }
}
