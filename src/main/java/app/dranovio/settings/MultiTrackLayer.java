/*
 * Draws several recorded tracks at once, one per date range, as polylines that fade with the time
 * between fixes, with start and stop markers, and sums their length. buildTracks reads each range
 * from the RecordStore and fills pending polyline options, marker options, length and bounds
 * without touching the map. applyTracks removes everything drawn before, adds the pending items to
 * the map and publishes length and bounds. Line colours come from TrackLayer.styleLine, so they
 * match the single-track layer.
 */
package app.dranovio.settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.clock.RecordStore;
import app.clock.TrackPoint;

import eu.brisario.photomap.R;

import time.DateRange;

import geo.GeoPoint2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiTrackLayer {
    private static final BitmapDescriptor START_ICON = BitmapDescriptorFactory.fromResource(R.drawable.marker_start);
    private static final BitmapDescriptor STOP_ICON = BitmapDescriptorFactory.fromResource(R.drawable.marker_stop);
    private final RecordStore dataSource;
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<PolylineOptions> polylineOptions = new ArrayList<>();
    /**
     * Sum of GeoPoint2.distance over the moved segments of all drawn ranges, in that method's
     * units; null until the first applyTracks.
     */
    private Double length = null;
    private Double pendingLength = null;
    private final List<Marker> startMarkers = new ArrayList<>();
    private final List<Marker> stopMarkers = new ArrayList<>();
    private final List<MarkerOptions> startOptions = new ArrayList<>();
    private final List<MarkerOptions> stopOptions = new ArrayList<>();
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;

    public MultiTrackLayer(final RecordStore theDataSource) {
        dataSource = theDataSource;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public Double getLength() {
        return length;
    }

    /**
     * A null list gives no tracks, a length of 0.0 and null bounds. A range whose read throws
     * IOException is skipped. Each non-empty range starts a new polyline, so separate ranges are
     * never joined to each other.
     */
    public void buildTracks(final int theSettings, final List<DateRange> theRanges) {
        startOptions.clear();
        stopOptions.clear();
        polylineOptions.clear();
        pendingLength = 0.0;
        LatLngBounds.Builder myBuilder = null;
        if(theRanges != null) {
            for (DateRange myRange : theRanges) {
                List<TrackPoint> myPoints;
                try {
                    myPoints = dataSource.readRange(myRange.getStart(), myRange.getEnd());
                } catch (IOException e) {
                    continue;
                }
                if(!myPoints.isEmpty()) {
                    if(myBuilder == null) {
                        myBuilder = new LatLngBounds.Builder();
                    }
                    // The first and last stored points of the range, repeats included, get the
                    // start and stop markers.
                    startOptions.add(new MarkerOptions().position(new LatLng(myPoints.get(0).getLatitude(), myPoints.get(0).getLongitude())).icon(START_ICON));
                    stopOptions.add(new MarkerOptions().position(new LatLng(myPoints.get(myPoints.size() - 1).getLatitude(), myPoints.get(myPoints.size() - 1).getLongitude())).icon(STOP_ICON));
                    PolylineOptions myUnderlay = new PolylineOptions();
                    polylineOptions.add(myUnderlay);
                    // i holds the current alpha; it stays at 150 for a range whose points never
                    // move.
                    int i = 150;
                    Integer myPreviousAlpha = null;
                    TrackPoint myPoint = null;
                    // Consecutive points with identical coordinates add neither length nor a
                    // vertex, but myPoint still moves on to the repeat, so the next time gap is
                    // measured from the latest repeat.
                    for (TrackPoint thePoint : myPoints) {
                        if (myPoint == null) {
                            LatLng myLatLng = new LatLng(thePoint.getLatitude(), thePoint.getLongitude());
                            myUnderlay.add(myLatLng);
                            myBuilder.include(myLatLng);
                        } else if (myPoint.getLatitude() != thePoint.getLatitude() || myPoint.getLongitude() != thePoint.getLongitude()) {
                            pendingLength += GeoPoint2.distance(new GeoPoint2(myPoint.getLatitude(), myPoint.getLongitude()), new GeoPoint2(thePoint.getLatitude(), thePoint.getLongitude()));
                            // Fixes 65 minutes apart give 3,900,000 / 1,800,000 = 2 in integer
                            // division and alpha 150 - 60 = 90; gaps of 90 minutes or more reach
                            // the floor of 60.
                            long myAge = (thePoint.getTime() - myPoint.getTime()) / 1800000;
                            i = Math.max(60, 150 - (int) (myAge * 30));
                            // The first moved segment styles the polyline that already holds the
                            // range's first point.
                            if (null == myPreviousAlpha) {
                                TrackLayer.styleLine(myUnderlay, theSettings, i);
                            } else if (myPreviousAlpha != i) {
                                myUnderlay = new PolylineOptions();
                                myUnderlay.add(new LatLng(myPoint.getLatitude(), myPoint.getLongitude()));
                                polylineOptions.add(myUnderlay);
                                TrackLayer.styleLine(myUnderlay, theSettings, i);
                            }
                            myPreviousAlpha = i;
                            LatLng myLatLng = new LatLng(thePoint.getLatitude(), thePoint.getLongitude());
                            myUnderlay.add(myLatLng);
                            myBuilder.include(myLatLng);
                        }
                        myPoint = thePoint;
                    }
                    // A range with a single point or only repeats still gets styled, with the
                    // starting alpha 150.
                    if (null == myPreviousAlpha) {
                        TrackLayer.styleLine(myUnderlay, theSettings, i);
                    }
                }
            }
        }

        pendingBounds = myBuilder == null ? null : myBuilder.build();
    }

    /**
     * Old lines and markers are removed even when nothing is pending, and length becomes null if
     * buildTracks has not run since the last apply.
     */
    public void applyTracks(final GoogleMap theMap) {
        for(Polyline myOverlay : polylines) {
            myOverlay.remove();
        }
        polylines.clear();
        for(Marker myOverlay : startMarkers) {
            myOverlay.remove();
        }
        startMarkers.clear();
        for(Marker myOverlay : stopMarkers) {
            myOverlay.remove();
        }
        stopMarkers.clear();

        for (PolylineOptions myOptions : polylineOptions) {
            polylines.add(theMap.addPolyline(myOptions));
        }
        polylineOptions.clear();
        length = pendingLength;
        pendingLength = null;
        for (MarkerOptions myOptions : startOptions) {
            startMarkers.add(theMap.addMarker(myOptions));
        }
        startOptions.clear();
        for (MarkerOptions myOptions : stopOptions) {
            stopMarkers.add(theMap.addMarker(myOptions));
        }
        stopOptions.clear();
        // Bounds now cover every point of the tracks just drawn, or are null when none had points.
        bounds = pendingBounds;
        pendingBounds = null;
    }
}
