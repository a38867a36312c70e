/*
 * Draws one circle overlay for a CircleSpec on a Google map. applyOptions builds circle options
 * from the model's center and radius and picks a stroke by map type. updateOnMap removes the
 * circle it last added and, if setVisible last passed true, adds a new one from those options, so
 * applyOptions has to run before a visible update.
 */
package app.photomap;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import time.DateRange;
import geo.CircleSpec;

public class CircleRenderer implements OverlayRenderer {
	private final CircleSpec model;
	private boolean visible = false;
	private Circle circle = null;
	private CircleOptions options = null;

	public CircleRenderer(CircleSpec model) {
		this.model = model;
	}

	@Override
	public void applyOptions(int mapViewType, boolean visible, boolean editActive, DateRange dateRange) {
		options = new CircleOptions().
			center(new LatLng(model.center.getLatitude(), model.center.getLongitude())).
			radius(model.radius);

		// The listed map types get a translucent blue stroke and every other type a more opaque
		// yellow one, both 6 pixels wide.
		switch (mapViewType) {
		case GoogleMap.MAP_TYPE_NORMAL:
		case GoogleMap.MAP_TYPE_TERRAIN:
		case 5:
		case 6:
			options.strokeColor(Color.argb(100, 0, 0, 255)).strokeWidth(6.0f);
			break;
		default:
			options.strokeColor(Color.argb(150, 255, 255, 0)).strokeWidth(6.0f);
			break;
		}
}

	@Override
	public void updateOnMap(GoogleMap map) {
		if (circle != null) {
			circle.remove();
		}

		if (visible) {
			circle = map.addCircle(options);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public LatLngBounds getBounds() {
		return null;
	}
}
