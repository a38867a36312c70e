/*
 * Carries a padding pair and a bounds box to the owner's map-settings step once the map is ready.
 * It holds no state beyond the four values given to the constructor.
 */
package app.diagram;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;

public final class BoundsMapCallback implements OnMapReadyCallback {
  public final GeoCollageActivity.MapAreaInitializer owner;

  public final int paddingX;

  public final int paddingY;

  public final LatLngBounds bounds;

  public BoundsMapCallback(GeoCollageActivity.MapAreaInitializer owner, int paddingX, int paddingY, LatLngBounds bounds) {
    this.owner = owner;
    this.paddingX = paddingX;
    this.paddingY = paddingY;
    this.bounds = bounds;
  }

  @Override
  public final void onMapReady(GoogleMap googleMap) {
    // The map object exists only from this point, so the stored padding and bounds are handed over
    // with it in one static call on the owner's class.
    GeoCollageActivity.MapAreaInitializer.applyMapSettingsFor(this.owner, this.paddingX, this.paddingY, this.bounds, googleMap);
  }
}
