/*
 * Wraps a bounds-fitting request for the owner in a Runnable, so it can be queued and run later
 * with padding and bounds fixed at construction.
 */
package app.diagram;

import com.google.android.gms.maps.model.LatLngBounds;

public final class BoundsRunnable implements Runnable {
  public final GeoCollageActivity.MapAreaInitializer owner;

  public final int paddingX;

  public final int paddingY;

  public final LatLngBounds bounds;

  public BoundsRunnable(GeoCollageActivity.MapAreaInitializer owner, int paddingX, int paddingY, LatLngBounds bounds) {
    this.owner = owner;
    this.paddingX = paddingX;
    this.paddingY = paddingY;
    this.bounds = bounds;
  }

  @Override
  public final void run() {
    // Nothing happens until run is called; the stored fields are passed on unchanged.
    GeoCollageActivity.MapAreaInitializer.fitBoundsFor(this.owner, this.paddingX, this.paddingY, this.bounds);
  }
}
