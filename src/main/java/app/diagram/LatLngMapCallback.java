/*
 * Adds the owner's marker at a stored point once the map is ready, passing point and map together
 * to the owner's static step.
 */
package app.diagram;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public final class LatLngMapCallback implements OnMapReadyCallback {
  public final GeoCollageActivity.MapAreaInitializer owner;

  public final LatLng point;

  public LatLngMapCallback(GeoCollageActivity.MapAreaInitializer owner, LatLng point) {
    this.owner = owner;
    this.point = point;
  }

  @Override
  public final void onMapReady(GoogleMap googleMap) {
    // The map is available only inside this callback, so it is passed along here.
    GeoCollageActivity.MapAreaInitializer.addMarkerFor(this.owner, this.point, googleMap);
  }
}
