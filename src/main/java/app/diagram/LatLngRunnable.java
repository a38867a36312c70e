/*
 * Defers marking a location for the owner as a Runnable, holding the owner and the point captured
 * at construction.
 */
package app.diagram;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngRunnable implements Runnable {
  public final GeoCollageActivity.MapAreaInitializer owner;

  public final LatLng point;

  public LatLngRunnable(GeoCollageActivity.MapAreaInitializer owner, LatLng point) {
    this.owner = owner;
    this.point = point;
  }

  @Override
  public final void run() {
    GeoCollageActivity.MapAreaInitializer.markLocationFor(this.owner, this.point);
  }
}
