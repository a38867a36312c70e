/*
 * Reads tracks from a KML document on a background thread, turns each point into a Location-based
 * TrackPoint, writes each non-empty track to the record store and adds an untitled trip for its
 * time span unless one exists already. Open and parse failures end the run with an error task
 * posted to the UI thread, while a write failure skips only the affected track. Finally the trip
 * database is released and a notification reports the number of points written.
 */
package app.dranovio.settings;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import app.clock.RecordStore;
import app.clock.TrackPoint;

import app.kml.KmlParser;
import app.kml.Track;

import eu.brisario.photomap.trips.TripDatabase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class KmlImportThread extends Thread {
    final Context context;
    final Uri uri;
    final Activity activity;

    KmlImportThread(DranoVioSettingsFragment DranoVioSettingsFragment, Context context, Uri uri, Activity activity) {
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
			activity.runOnUiThread(new KmlOpenErrorTask(context, e));
            return;
        }
        List<Track> tracks;
        try {
            // Only I/O, XML pull and date parse errors are caught here, and the stream is closed
            // in finally either way.
            tracks = KmlParser.parseKml(is);
        } catch (IOException | XmlPullParserException | ParseException e) {
			activity.runOnUiThread(new KmlParseErrorTask(context, e));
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
            List<app.kml.TrackPoint> points = track.getPoints();
            List<TrackPoint> trackPoints = new ArrayList<>(points.size());
            for (app.kml.TrackPoint p : points) {
                // Altitude is copied only when present, and no speed is set because these points
                // supply none.
                Location location = new Location("kml");
                location.setLatitude(p.getLatitude().doubleValue());
                location.setLongitude(p.getLongitude().doubleValue());
                location.setTime(p.getTimestamp().getTime());
                if (p.getAltitude() != null)
                    location.setAltitude(p.getAltitude().doubleValue());
                trackPoints.add(new TrackPoint(location));
            }
            if (!trackPoints.isEmpty()) {
                // The trip span runs from the first to the last point in file order.
                long start = trackPoints.get(0).getTime();
                long end = trackPoints.get(trackPoints.size() - 1).getTime();
                try {
                    RecordStore recordStore = RecordStore.getInstance(context);
                    // Points count toward the total only when they are written, and a track that
                    // cannot be written creates no trip.
                    recordStore.writeGrouped(trackPoints, true);
                    totalCount += trackPoints.size();
                } catch (Exception e) {
					// A write failure is posted with the open-error task, and the track is skipped
					// before any trip is saved.
					activity.runOnUiThread(new KmlOpenErrorTask(context, e));
                    continue;
				}
                // The trip gets empty name and description fields; checking for an exact-span trip
                // keeps a re-import from duplicating it.
                if (!tripDatabase.exists(start, end)) {
                    tripDatabase.saveTrip(start, end, null, "", "", "", System.currentTimeMillis(), false);
                }
            }
        }
        TripDatabase.release();
        // The fixed id makes a later KML import replace this notification, and the count covers
        // only tracks that were written.
        DranoVioSettingsFragment.postImportNotification(context, uri, totalCount, "KML Import", 286724370);
    }
}
