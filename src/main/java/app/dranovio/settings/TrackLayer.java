/*
 * Draws one recorded track, chosen by a date range, as a polyline whose opacity drops with the
 * time between fixes, plus start and stop markers, and reports its length. applyOptions reads the
 * points and prepares pending polyline options, markers, length and bounds without touching the
 * map. updateOnMap then replaces what is drawn with the pending items, or clears everything when
 * the layer is hidden. Neither step does any work until setVisible(true) has been called.
 * styleLine is shared with MultiTrackLayer so both layers colour lines alike.
 */
package app.dranovio.settings;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.clock.RecordStore;
import app.clock.TrackPoint;
import app.photomap.LengthOverlay;

import eu.brisario.photomap.R;

import time.DateRange;

import geo.GeoPoint2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TrackLayer implements LengthOverlay {
    private final RecordStore dataSource;
    private DateRange track = null;
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<PolylineOptions> polylineOptions = new ArrayList<>();
    private Double length = null;
    private Double pendingLength = null;
    private Marker startMarker = null;
    private Marker stopMarker = null;
    private MarkerOptions startOptions = null;
    private MarkerOptions stopOptions = null;
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;
    private boolean enabled = false;

    public TrackLayer(final RecordStore theDataSource) {
        dataSource = theDataSource;
    }

    static void styleLine(final PolylineOptions underlay, final int settings, final int alpha) {
        if(settings == 1 || settings == 3 || settings == 5 || settings == 6) {
            underlay.color(Color.argb(alpha, 200, 0, 255)).width(6.0f);
        } else {
            underlay.color(Color.argb(alpha, 0, 255, 255)).width(6.0f);
        }
    }

    @Override
    public void applyOptions(final int theSettings, final boolean forceUpdate, final boolean theForceReload, final DateRange theRange) {
        if(!enabled) {
            return;
        }
        // Work is skipped only when nothing is forced, the range is unchanged and updateOnMap has
        // already drawn an earlier result.
        if(!forceUpdate && !theForceReload && Objects.equals(track, theRange) && !polylines.isEmpty()) {
            return;
        }
        track = theRange;
        List<TrackPoint> myPoints;
        // A null range or a failed read counts as an empty track: no markers, one empty polyline,
        // a length of 0.0 and null bounds.
        if(theRange == null) {
            myPoints = Collections.emptyList();
        } else {
            try {
                myPoints = dataSource.readRange(theRange.getStart(), theRange.getEnd());
            } catch (IOException e) {
                myPoints = Collections.emptyList();
            }
        }
        // The builder exists exactly when there are points, so include in the loop never meets
        // null and build never runs on an empty builder.
        LatLngBounds.Builder myBuilder = null;
        if(myPoints.isEmpty()) {
            startOptions = null;
            stopOptions = null;
        } else {
            myBuilder = new LatLngBounds.Builder();
            startOptions = new MarkerOptions().position(new LatLng(myPoints.get(0).getLatitude(), myPoints.get(0).getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
            stopOptions = new MarkerOptions().position(new LatLng(myPoints.get(myPoints.size() - 1).getLatitude(), myPoints.get(myPoints.size() - 1).getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_stop));
        }
        polylineOptions.clear();
        pendingLength = 0.0;
        // At least one polyline option is always queued, and that is what makes the next
        // updateOnMap redraw.
        PolylineOptions myUnderlay = new PolylineOptions();
        polylineOptions.add(myUnderlay);
        int i = 150;
        Integer myPreviousAlpha = null;
        TrackPoint myPoint = null;
        // Consecutive points with identical coordinates add neither length nor a vertex, but
        // myPoint still moves on to the repeat, so the next gap is measured from the latest
        // repeat.
        for (TrackPoint thePoint : myPoints) {
            if (myPoint == null) {
                LatLng myLatLng = new LatLng(thePoint.getLatitude(), thePoint.getLongitude());
                myUnderlay.add(myLatLng);
                myBuilder.include(myLatLng);
            } else if (myPoint.getLatitude() != thePoint.getLatitude() || myPoint.getLongitude() != thePoint.getLongitude()) {
                pendingLength += GeoPoint2.distance(new GeoPoint2(myPoint.getLatitude(), myPoint.getLongitude()), new GeoPoint2(thePoint.getLatitude(), thePoint.getLongitude()));
                // The line fades by 30 alpha per half hour between points, down to 60
                long myAge = (thePoint.getTime() - myPoint.getTime()) / 1800000;
                i = Math.max(60, 150 - (int) (myAge * 30));
                // The first moved segment styles the polyline that already holds the first point.
                if (null ==myPreviousAlpha) {
                    styleLine(myUnderlay, theSettings, i);
                } else if (myPreviousAlpha != i) {
                    myUnderlay = new PolylineOptions();
                    myUnderlay.add(new LatLng(myPoint.getLatitude(), myPoint.getLongitude()));
                    polylineOptions.add(myUnderlay);
                    styleLine(myUnderlay, theSettings, i);
                }
                myPreviousAlpha = i;
                LatLng myLatLng = new LatLng(thePoint.getLatitude(), thePoint.getLongitude());
                myUnderlay.add(myLatLng);
                myBuilder.include(myLatLng);
            }
            myPoint = thePoint;
        }
        // A track with a single point or only repeats still gets styled, with the starting alpha
        // 150.
        if(null == myPreviousAlpha) {
            styleLine(myUnderlay, theSettings, i);
        }

        pendingBounds = myBuilder == null ? null : myBuilder.build();
    }

    @Override
    public void updateOnMap(final GoogleMap theMap) {
        // Runs when hidden, to clear the drawing and the length, or when applyOptions has queued
        // new options; otherwise the drawn track stays. Bounds are kept when hidden.
        if(!enabled || !polylineOptions.isEmpty()) {
            for(Polyline myOverlay : polylines) {
                myOverlay.remove();
            }
            polylines.clear();
            if(null != startMarker) {
                startMarker.remove();
                startMarker = null;
            }
            if(null != stopMarker) {
                stopMarker.remove();
                stopMarker = null;
            }

            if(!enabled) {
                length = null;
            } else {
                // The pending items are consumed, so a second call without applyOptions leaves the
                // map unchanged.
                for (PolylineOptions myOptions : polylineOptions) {
                    polylines.add(theMap.addPolyline(myOptions));
                }
                polylineOptions.clear();
                length = pendingLength;
                pendingLength = null;
                if(null != startOptions) {
                    startMarker = theMap.addMarker(startOptions);
                    startOptions = null;
                }
                if(null != stopOptions) {
                    stopMarker = theMap.addMarker(stopOptions);
                    stopOptions = null;
                }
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

    @Override
    public Double getLength() {
        return length;
    }
}
