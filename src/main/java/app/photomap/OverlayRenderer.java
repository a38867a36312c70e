/*
 * Contract for map overlays that take display options and visibility, draw themselves onto a
 * GoogleMap and report their bounds.
 */
package app.photomap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import time.DateRange;

public interface OverlayRenderer {
	public void applyOptions(int mapViewType, boolean visible, boolean editActive, DateRange dateRange);
	
	public void updateOnMap(GoogleMap map);

	public void setVisible(boolean visible);

	public LatLngBounds getBounds();
}
