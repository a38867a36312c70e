/*
 * Draws one fixed track, given at construction, as a wide translucent polyline through the
 * LengthOverlay two-step calls. applyOptions reads the track's points and prepares polyline
 * options and bounds. updateOnMap then replaces the drawn line with them, or removes it when the
 * layer is hidden. The range passed to applyOptions is not used, and getLength returns null, so
 * this layer adds no length.
 */
package app.dranovio.settings;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.clock.RecordStore;
import app.clock.TrackPoint;
import app.photomap.LengthOverlay;

import time.DateRange;

import java.io.IOException;
import java.util.List;

public class SingleTrackLayer implements LengthOverlay {
    private final RecordStore dataSource;
    private final DateRange track;
    private Polyline polyline = null;
    private PolylineOptions polylineOptions = null;
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;
    private boolean enabled = false;

    public SingleTrackLayer(final DateRange theTrack, final RecordStore theDataSource) {
        track = theTrack;
        dataSource = theDataSource;
    }

    @Override
    public void applyOptions(final int theSettings, final boolean forceUpdate, final boolean theForceReload, final DateRange theRange) {
        if(!enabled) {
            return;
        }
        // Once a line is drawn, only a forced update or reload rebuilds it. A null track or a
        // failed read returns early and leaves the earlier state unchanged.
        if(!forceUpdate && !theForceReload && polyline != null) {
            return;
        }
        if(track == null) {
            return;
        }

        List<TrackPoint> myPoints;
        try {
            myPoints = dataSource.readRange(track.getStart(), track.getEnd());
        } catch (IOException e) {
            return;
        }
        // The builder exists exactly when there are points, so include in the loop never meets
        // null and build never runs on an empty builder.
        LatLngBounds.Builder myBuilder = null;
        if(!myPoints.isEmpty()) {
            myBuilder = new LatLngBounds.Builder();
        }
        polylineOptions = new PolylineOptions();
        TrackPoint myPoint = null;
        for (TrackPoint thePoint : myPoints) {
            // Consecutive points with identical coordinates are dropped, so repeated fixes add no
            // vertices.
            if(myPoint != null && myPoint.getLatitude() == thePoint.getLatitude() && myPoint.getLongitude() == thePoint.getLongitude()) {
                continue;
            }
            LatLng myLatLng = new LatLng(thePoint.getLatitude(), thePoint.getLongitude());
            polylineOptions.add(myLatLng);
            myBuilder.include(myLatLng);
            myPoint = thePoint;
        }
        // Alpha 100, width 18 and z-index 1; settings 1, 3, 5 and 6 give RGB (0, 0, 255), any
        // other value gives (255, 255, 0).
        if(theSettings == 1 || theSettings == 3 || theSettings == 5 || theSettings == 6) {
            polylineOptions.color(Color.argb(100, 0, 0, 255)).width(18.0f).zIndex(1);
        } else {
            polylineOptions.color(Color.argb(100, 255, 255, 0)).width(18.0f).zIndex(1);
        }
        pendingBounds = myBuilder == null ? null : myBuilder.build();
    }

    @Override
    public void updateOnMap(final GoogleMap theMap) {
        // When hidden, the line is removed. When enabled with pending options, the new line
        // replaces the old one and the options are nulled, so a later call without applyOptions
        // changes nothing.
        if(!enabled || polylineOptions != null) {
            clearPolyline();
            if(enabled) {
                polyline = theMap.addPolyline(polylineOptions);
                polylineOptions = null;
                bounds = pendingBounds;
                pendingBounds = null;
            }
        }
    }

    @Override
    public void setVisible(final boolean theEnabled) {
        enabled = theEnabled;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    public void clearPolyline() {
        if (null != polyline) {
            polyline.remove();
            polyline = null;
        }
    }

    @Override
    public Double getLength() {
        return null;
    }
}
