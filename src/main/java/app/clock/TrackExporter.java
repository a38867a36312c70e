/*
 * Writes a list of TrackPoint items to a content URI as GPX or KML, and checks and requests
 * location permissions. Each export starts a new thread that opens the stream through the
 * activity's ContentResolver. It writes the opening elements, one point per item, then the closing
 * elements, and reports through ExportCallback. That callback runs on the worker thread, not the
 * main thread. requestLocationPermissions builds on findMissingLocationPermissions and asks only
 * for what is missing.
 */
package app.clock;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import app.kml.KmlWriter;
import gpx.GpxWriter;

public abstract class TrackExporter {
	/**
	 * Returns at once and the work runs on a thread named ExportGPX. Every element of items must
	 * be a TrackPoint. A ClassCastException or any other unchecked exception is not caught, so
	 * neither callback method is called.
	 */
	public static void exportGpx(final Activity activity, final Uri fileUri, final List items, final ExportCallback callback) {
		Thread thread = new Thread("ExportGPX") {
			@Override
			public void run() {
				boolean success;
				OutputStream output = null;
				try {
					output = new BufferedOutputStream(
							activity.getContentResolver().openOutputStream(fileUri));
					PrintWriter writer = new PrintWriter(
							new BufferedOutputStream(output));
					GpxWriter gpxWriter = new GpxWriter();
					gpxWriter.setWriter(writer);
					gpxWriter.writeHeader();
					gpxWriter.writeTrack();
					gpxWriter.writeTrackSegment();
					for (Object item : items) {
						gpxWriter.writePoint((TrackPoint) item);
					}
					gpxWriter.endTrackSegment();
					gpxWriter.endTrack();
					gpxWriter.endGpx();
					// Closing the PrintWriter flushes the buffers underneath it. PrintWriter
					// swallows IOExceptions, so checkError is the only sign that a write failed.
					writer.close();
					if (writer.checkError()) {
						throw new IOException("Writing GPX file failed");
					}
					success = true;
				} catch (IOException e) {
					callback.onError(e);
					success = false;
				}
				// output is closed here as well, so the stream is released even when writing
				// threw. An error from this close is reported only if no error was reported
				// before, which keeps the callback to one call.
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						if (success) {
							callback.onError(e);
							success = false;
						}
					}
				}
				// onSuccess runs only when writing succeeded and the final close did not fail.
				if (success) {
					callback.onSuccess();
				}
			}
		};
		thread.start();
	}

	/**
	 * Same flow as exportGpx, but on a thread named ExportKML, with beginDocument given PhotoMap
	 * and an empty string.
	 */
	public static void exportKml(final Activity activity, final Uri fileUri, final List items, final ExportCallback callback) {
		Thread thread = new Thread("ExportKML") {
			@Override
			public void run() {
				boolean success;
				OutputStream output = null;
				try {
					output = new BufferedOutputStream(
							activity.getContentResolver().openOutputStream(fileUri));
					PrintWriter writer = new PrintWriter(
							new BufferedOutputStream(output));
					KmlWriter kmlWriter = new KmlWriter();
					kmlWriter.setWriter(writer);
					kmlWriter.beginDocument("PhotoMap", "");
					kmlWriter.beginTrack();
					for (Object item : items) {
						kmlWriter.writePoint((TrackPoint) item);
					}
					kmlWriter.endTrack();
					kmlWriter.endDocument();
					writer.close();
					if (writer.checkError()) {
						throw new IOException("Writing KML file failed");
					}
					success = true;
				} catch (IOException e) {
					callback.onError(e);
					success = false;
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						if (success) {
							callback.onError(e);
							success = false;
						}
					}
				}
				if (success) {
					callback.onSuccess();
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns the location permissions not yet granted, in the order coarse, fine, background.
	 * Background is checked only on API 29 (Q) and later, where it is a runtime permission.
	 * Example: on Q with only coarse granted, the list is fine then background. With all granted,
	 * the list is empty.
	 */
	public static List findMissingLocationPermissions(Context context) {
		List permissionsNeeded = new ArrayList();
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissionsNeeded.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			}
		}
		return permissionsNeeded;
	}

	public static void requestLocationPermissions(Activity activity) {
		List permissionsNeeded = findMissingLocationPermissions(activity);
		// On Q and later, background is dropped whenever any other permission is also missing, so
		// it is requested only on a later call once coarse and fine are granted. Example: missing
		// [fine, background] becomes [fine], while [background] alone is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
				permissionsNeeded.size() > 1) {
			permissionsNeeded.remove(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		if (!permissionsNeeded.isEmpty()) {
			// 9463 is the request code the activity gets back in its permission result callback.
			// No request is made when nothing is missing.
			ActivityCompat.requestPermissions(activity, (String[]) permissionsNeeded.toArray(new String[0]), 9463);
		}
	}
}
