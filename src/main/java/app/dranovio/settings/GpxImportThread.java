/*
 * Reads tracks from a GPX document on a background thread, turns each point into a Location-based
 * TrackPoint, writes each non-empty track to the record store and adds a trip for its time span
 * unless one exists already. A failure to open or parse the document ends the run with an error
 * task posted to the UI thread, while a failure to write one track skips only that track. Finally
 * the trip database is released and a notification reports how many points were imported.
 */
package app.dranovio.settings;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import app.clock.RecordStore;
import app.clock.TrackPoint;

import eu.brisario.photomap.trips.TripDatabase;

import gpx.GpxReader;
import gpx.Track;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class GpxImportThread extends Thread {
    final Context context;
    final Uri uri;
    final Activity activity;

    GpxImportThread(DranoVioSettingsFragment DranoVioSettingsFragment, Context context, Uri uri, Activity activity) {
        this.context = context;
        this.uri = uri;
        this.activity = activity;
    }

    public static void showOpenError(Context context, Exception e) {
        toastOpenError(context, e);
    }

    public static void showParseError(Context context, Exception e) {
        toastParseError(context, e);
    }

    /**
     * Both toasts show only the exception's localized message.
     */
    private static void toastOpenError(Context context, Exception e) {
        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void toastParseError(Context context, Exception e) {
        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void run() {
        InputStream is;
        try {
            is = new BufferedInputStream(this.context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
			activity.runOnUiThread(new GpxOpenErrorTask(context, e));
            return;
        }
        List<Track> tracks;
        try {
            // The stream is closed in finally whether parsing succeeds or fails, and a close error
            // is ignored.
            tracks = GpxReader.parse(is);
        } catch (Exception e) {
			// GpxReader also throws ParseException and runtime errors, undeclared, for a bad point.
			activity.runOnUiThread(new GpxParseErrorTask(context, e));
            return;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
			}
        }
        TripDatabase tripDatabase = TripDatabase.getInstance(context);
        long totalCount = 0;
        for (Track track : tracks) {
            List<gpx.TrackPoint> points = track.getPoints();
            List<TrackPoint> trackPoints = new ArrayList<>(points.size());
            for (gpx.TrackPoint p : points) {
                // Elevation and speed are optional in the source and copied only when present;
                // otherwise the Location has no altitude or speed set.
                Location location = new Location("gpx");
                location.setLatitude(p.getLat().doubleValue());
                location.setLongitude(p.getLon().doubleValue());
                location.setTime(p.getTime().getTime());
                if (p.getEle() != null)
                    location.setAltitude(p.getEle().doubleValue());
                if (p.getSpeed() != null)
                    location.setSpeed(p.getSpeed().floatValue());
                trackPoints.add(new TrackPoint(location));
            }
            if (!trackPoints.isEmpty()) {
                // The trip span comes from the first and last points in file order; points at
                // 10:00, 10:05 and 10:40 give 10:00 to 10:40.
                long start = trackPoints.get(0).getTime();
                long end = trackPoints.get(trackPoints.size() - 1).getTime();
                try {
                    RecordStore recordStore = RecordStore.getInstance(context);
                    // Write failures are reported, and the track then creates no trip and adds nothing
                    // to the count.
                    recordStore.writeGrouped(trackPoints, true);
                } catch (Exception e) {
                    activity.runOnUiThread(new GpxParseErrorTask(context, e));
                    continue;
                }
                // Checking for a trip with the exact span keeps a re-import of the same file from
                // adding a duplicate trip; a missing name or description becomes an empty string.
                if (!tripDatabase.exists(start, end)) {
                    tripDatabase.saveTrip(start, end, null, track.getName() == null ? "" : track.getName(),
                            track.getDesc() == null ? "" : track.getDesc(), "", System.currentTimeMillis(), false);
                }
                totalCount += trackPoints.size();
            }
        }
        TripDatabase.release();
        // The fixed id makes a later GPX import replace this notification; tracks without points
        // add nothing to the count.
        DranoVioSettingsFragment.postImportNotification(context, uri, totalCount, "GPX Import", 286789906);
    }
}
