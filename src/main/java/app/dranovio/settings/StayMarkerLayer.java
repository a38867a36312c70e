/*
 * Marks places where recorded positions stayed long enough, each with a timer icon of size
 * iconSize and a title showing the stay's duration. applyOptions gathers location clusters, either
 * from dataSource.nextBatch filtered by the holder's circle or from TrackAnalysis.findStays over
 * the range's points. It groups them with TrackAnalysis.clusterPoints and prepares marker options
 * and bounds. updateOnMap swaps the pending markers onto the map, or removes all markers when
 * hidden. setVisible(true) has to come first, since a hidden layer skips applyOptions.
 */
package app.dranovio.settings;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.clock.LocationCluster;
import app.clock.RecordStore;
import app.clock.TrackAnalysis;
import app.clock.TrackPoint;
import app.clock.StayPlace;
import app.photomap.OverlayRenderer;
import app.util.TimerIconFactory;

import app.util.Charsets;

import time.DateRange;

import items.ListItem;

import geo.CircleSpec;
import geo.GeoPoint2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class StayMarkerLayer implements OverlayRenderer {

    private final ListItem filterHolder;
    private final RecordStore dataSource;
    private final int iconSize;
    private DateRange track = null;
    private final List<Marker> markers = new ArrayList<>();
    private final List<MarkerOptions> pendingOptions = new ArrayList<>();
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;
    /**
     * Set by each completed applyOptions and cleared when updateOnMap draws the result, so a
     * result with no markers still replaces the old ones.
     */
    private boolean pendingRefresh = false;
    private boolean enabled = false;

    public StayMarkerLayer(final ListItem theFilterHolder, final RecordStore theDataSource, final int theIconSize) {
        filterHolder = theFilterHolder;
        dataSource = theDataSource;
        iconSize = theIconSize;
    }

    @Override
    public void applyOptions(final int theSettings, final boolean forceUpdate, final boolean theForceReload, final DateRange theRange) {
        if(!enabled) {
            return;
        }
        // Reuse needs no forcing, the same range (Objects.equals also matches two nulls) and
        // markers on the map; a result with no qualifying stays is therefore recomputed on every
        // call.
        if(!forceUpdate && !theForceReload && Objects.equals(track, theRange) && !markers.isEmpty()) {
            return;
        }
        track = theRange;
        List<LocationCluster> myPlaces;
        // For holder type 18 the range is not read: clusters come from nextBatch, and only those
        // whose centre lies inside the holder's CircleSpec remain. A failed read gives no
        // clusters.
        if(filterHolder.getType() == 18) {
            final CircleSpec myFilter = (CircleSpec) filterHolder.getFilter();
            try {
                myPlaces = dataSource.nextBatch();
                myPlaces.removeIf(it -> isExcluded(myFilter, it));
            } catch (IOException e) {
                myPlaces = Collections.emptyList();
            }
        } else {
            List<TrackPoint> myPoints;
            // A null range or a failed read hands findStays an empty point list.
            if(theRange == null) {
                myPoints = Collections.emptyList();
            } else {
                try {
                    myPoints = dataSource.readRange(theRange.getStart(), theRange.getEnd());
                } catch (IOException e) {
                    myPoints = Collections.emptyList();
                }
            }
            myPlaces = TrackAnalysis.findStays(myPoints);
        }
        List<StayPlace> myGroups = TrackAnalysis.clusterPoints(myPlaces);
        pendingOptions.clear();
        LatLngBounds.Builder myBuilder = null;
        for (StayPlace myPlace : myGroups) {
            final GeoPoint2 myLocation = myPlace.getCenter();
            LatLng thePosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            long myDuration = myPlace.getDuration();
            // Only stays longer than five minutes get a marker
            if (myDuration > 300000) {
                // The duration is in milliseconds, so a group lasting exactly 300000 gets no
                // marker and one lasting 300001 does.
                Bitmap timerBitmap = TimerIconFactory.createTimerIcon(myDuration, iconSize);
                // A centred anchor puts the middle of the timer icon on the group's centre, and
                // alpha 0.8 lets the map show through.
                final MarkerOptions myMarker = new MarkerOptions()
                        .position(thePosition)
                        .title(Charsets.formatDuration(myDuration))
                        .icon(BitmapDescriptorFactory.fromBitmap(timerBitmap))
                        .alpha(0.8f)
                        .anchor(0.5f, 0.5f);
                pendingOptions.add(myMarker);
                if(myBuilder == null) {
                    myBuilder = new LatLngBounds.Builder();
                }
                myBuilder.include(thePosition);
            }
        }
        // Bounds cover only the groups that got a marker, and are null when none did.
        pendingBounds = myBuilder == null ? null : myBuilder.build();
        pendingRefresh = true;
    }

    /**
     * True when the cluster's centre lies outside the circle, which makes removeIf drop it.
     */
    private static boolean isExcluded(final CircleSpec myFilter, final LocationCluster it) {
        return !myFilter.contains(it.getCenter());
    }

    @Override
    public void updateOnMap(final GoogleMap theMap) {
        // Hiding removes the markers. A refresh that finds no markers removes the old markers and
        // bounds.
        if(!enabled || pendingRefresh) {
            for(Marker myOverlay : markers) {
                myOverlay.remove();
            }
            markers.clear();
            // When hidden, the pending options and pendingRefresh are kept, so after
            // setVisible(true) the next update can still draw them. Because markers is now empty,
            // the next applyOptions also recomputes, even for the same range.
            if(enabled) {
                for (MarkerOptions myOptions : pendingOptions) {
                    markers.add(theMap.addMarker(myOptions));
                }
                pendingOptions.clear();
                bounds = pendingBounds;
                pendingBounds = null;
                pendingRefresh = false;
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
}
