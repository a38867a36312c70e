/*
 * Adds a polyline built from stored options to the map once it is ready, through the owner's
 * static addTrackFor step.
 */
package app.diagram;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolylineOptions;

public final class PolylineMapCallback implements OnMapReadyCallback {
  public final GeoCollageActivity.MapAreaInitializer owner;

  public final PolylineOptions options;

  public PolylineMapCallback(GeoCollageActivity.MapAreaInitializer owner, PolylineOptions options) {
    this.owner = owner;
    this.options = options;
  }

  @Override
  public final void onMapReady(GoogleMap googleMap) {
    // The options object is handed over as given, together with the map received here.
    GeoCollageActivity.MapAreaInitializer.addTrackFor(this.owner, this.options, googleMap);
  }
}
