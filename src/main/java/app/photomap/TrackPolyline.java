/*
 * Draws one time-ordered track line through the media rows of a shared cursor, and measures its
 * length. applyOptions builds PolylineOptions and a pending length off the UI thread. updateOnMap
 * then swaps them onto the map on the UI thread. Visibility is controlled by setVisible, and
 * getBounds never contributes to a camera fit.
 */
package app.photomap;

import android.database.CursorWrapper;
import android.graphics.Color;

import app.database.cursor.CursorHolder;
import app.database.cursor.MediaCursor;
import geo.GeoPoint2;
import time.DateRange;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

public class TrackPolyline
implements LengthOverlay {

	private final CursorHolder cursorHolder;
	private final TimeZone timeZone;
	private DateRange timeFilter = null;
	private Polyline polyline = null;
	private Double length = null;
	private PolylineOptions polylineOptions = null;
	private Double pendingLength = null;
	private boolean visible = false;

	public TrackPolyline(final CursorHolder cursorHolder, final TimeZone timeZone) {
		this.cursorHolder = cursorHolder;
		this.timeZone = timeZone;
	}

	/**
	 * Map types 1, 3, 5 and 6 get a translucent blue line, and every other type gets a translucent
	 * yellow one, both 6 px wide.
	 */
	private void applyStyle(final PolylineOptions lineOptions, final int type) {
		switch (type) {
		case GoogleMap.MAP_TYPE_NORMAL:
		case GoogleMap.MAP_TYPE_TERRAIN:
		case 5:
		case 6:
			lineOptions.color(Color.argb(100, 0, 0, 255)).width(6);
			break;

		default:
			lineOptions.color(Color.argb(150, 255, 255, 0)).width(6);
			break;
		}
	}

	/**
	 * Skips the rebuild when neither flag is set, the time filter is unchanged and a line already
	 * exists.
	 */
	@Override
	public void applyOptions(final int type, final boolean always, final boolean forceCreate, final DateRange filter) {
		if(!visible) {
			return;
		}

		// if the options are already generated, don't bother doing anything
		if (!always && !forceCreate && Objects.equals(timeFilter, filter) && (this.polyline != null)) {
			return;
		}

		timeFilter = filter;
		polylineOptions = new PolylineOptions();
		applyStyle(polylineOptions, type);
		pendingLength = 0D;

		final CursorWrapper cursor = cursorHolder.acquireCursor();
		if (cursor.isClosed()) {
			cursorHolder.releaseCursor();
			return;
		}

		// now reapply
		final TreeMap pointMap = new TreeMap();
		final MediaCursor latLngCursor = new MediaCursor(cursor.getWrappedCursor());

		for (latLngCursor.moveToPosition(-1); latLngCursor.moveToNext(); ) {
			// get the fields
			final Double latitude = latLngCursor.getLatitude();

			if (latitude == null) {
				continue;
			}

			final Date date = latLngCursor.getDate(timeZone);
			if ((date == null) || ((filter != null) && !filter.contains(date.getTime()))) {
				continue;
			}

			pointMap.put(date.getTime(), new LatLng(latitude, latLngCursor.getLongitude()));
		}

		// The holder's cursor is rewound before release, so the next user starts before the first
		// row.
		cursor.moveToPosition(-1);
		cursorHolder.releaseCursor();

		LatLng lastLatLng = null;
		for (final Iterator it = pointMap.values().iterator(); it.hasNext(); ) {
			final LatLng latLng = (LatLng)it.next();

			// skip if same as the previous point
			if(latLng.equals(lastLatLng)) {
				continue;
			}

			polylineOptions.add(latLng);
			if (lastLatLng != null) {
				pendingLength += GeoPoint2.distance(
						new GeoPoint2(lastLatLng.latitude, lastLatLng.longitude),
						new GeoPoint2(latLng.latitude, latLng.longitude));
			}
			lastLatLng = latLng;
		}
	}

	/**
	 * Pairs with applyOptions. A pending build replaces the old line and publishes its length.
	 * Becoming invisible removes the line and clears the length.
	 */
	@Override
	public void updateOnMap(final GoogleMap map) {
		// if visible but nothing new was generated, keep the current line
		if(visible && (polylineOptions == null)) {
			return;
		}

		if (polyline != null) {
			polyline.remove();
		}

		if(visible) {
			polyline = map.addPolyline(polylineOptions);
			length = pendingLength;
			polylineOptions = null;
			pendingLength = null;
		} else {
			polyline = null;
			length = null;
		}
	}

	@Override
	public void setVisible(final boolean value) {
		visible = value;
	}

	@Override
	public LatLngBounds getBounds() {
		return(null);
	}

	@Override
	public Double getLength() {
		return(length);
	}
}
