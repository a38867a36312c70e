package app.clock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import app.util.DurationFormatter;
import eu.brisario.photomap.R;

/**
 * The geo logging service: requests location updates with the intervals and providers set in
 * GeoPrefs, and saves each fix within the accuracy limit and at least the logging interval after
 * the last saved one to the RecordStore. Runs in the foreground while logging is on. Active logging
 * asks GPS and/or the network for fixes; passive logging (night mode) only takes the fixes other
 * apps ask for.
 */
public abstract class DranoVioController extends Service implements LocationListener {
	private static final String TAG = "DranoVioController";
	private static final String CHANNEL_ID = "geo_logging";
	private static final int NOTIFICATION_ID = 3829;

	private LocationManager locationManager;
	private RecordStore store;
	private float accuracyLimit;
	private long loggingIntervalMillis;
	/** Time of the last saved fix, or null before the first one. */
	private Long lastSavedTime = null;
	/** True once started (not only bound), so that logging outlives the bound screens. */
	private boolean started = false;

	/** The screen a tap on the notification opens. */
	protected abstract Intent getQuickSettingsIntent();

	/** Redraws the home screen widgets after a change of the state or interval. */
	protected abstract void updateWidgets();

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		store = RecordStore.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		started = true;
		// A service started with startForegroundService must enter the foreground at once, even if
		// update() then finds logging off.
		enterForeground();
		final String action = intent == null ? null : intent.getAction();
		if ("ACTIVE_GEOLOGGING".equals(action) || "PASSIVE_GEOLOGGING".equals(action)) {
			GeoPrefs.setGeoLoggingActive(getPrefs(), "ACTIVE_GEOLOGGING".equals(action));
		}
		update();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new TripBinder(this);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Re-reads GeoPrefs: with logging off, stops the updates and leaves the foreground; with
	 * logging on, enters the foreground and requests the updates anew with the current interval and
	 * providers. Then redraws the widgets.
	 */
	public void update() {
		final SharedPreferences prefs = getPrefs();
		accuracyLimit = GeoPrefs.getAccuracyLimit(prefs);
		loggingIntervalMillis = GeoPrefs.getLoggingInterval(prefs) * 1000L;
		locationManager.removeUpdates(this);

		if (!GeoPrefs.isGeoLogging(prefs)) {
			stopForeground(true);
			started = false;
			stopSelf();
			updateWidgets();
			return;
		}
		if (!started) {
			// Keeps logging on after the screen that bound the service unbinds it.
			ContextCompat.startForegroundService(this, new Intent(this, getClass()));
		}
		if (enterForeground()) {
			final long interval = GeoPrefs.getUpdateInterval(prefs) * 1000L;
			if (!GeoPrefs.isGeoLoggingActive(prefs)) {
				requestUpdates(LocationManager.PASSIVE_PROVIDER, interval);
			} else {
				if (GeoPrefs.isGpsEnabled(prefs)) {
					requestUpdates(LocationManager.GPS_PROVIDER, interval);
				}
				if (GeoPrefs.isNetworkEnabled(prefs) && !GeoPrefs.isIgnoreNetwork(prefs)) {
					requestUpdates(LocationManager.NETWORK_PROVIDER, interval);
				}
			}
		}
		updateWidgets();
	}

	public void setAccuracyLimit(float limit) {
		accuracyLimit = limit;
	}

	private void requestUpdates(String provider, long intervalMillis) {
		try {
			if (locationManager.getProvider(provider) != null) {
				locationManager.requestLocationUpdates(provider, intervalMillis, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// no location permission yet: the settings screen asks for it, then calls update()
			Log.w(TAG, "No permission for " + provider, e);
		}
	}

	/** False when the system refuses the foreground (location permission missing on newer Android). */
	private boolean enterForeground() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			} else {
				startForeground(NOTIFICATION_ID, buildNotification());
			}
			return true;
		} catch (RuntimeException e) {
			Log.w(TAG, "Cannot enter the foreground", e);
			return false;
		}
	}

	private Notification buildNotification() {
		NotificationManagerCompat.from(this).createNotificationChannel(
				new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
						.setName(getString(R.string.title_geo_logging)).build());
		final SharedPreferences prefs = getPrefs();
		final String interval = DurationFormatter.formatDuration(getResources(), GeoPrefs.getUpdateInterval(prefs) * 1000L);
		final PendingIntent open = PendingIntent.getActivity(this, 0, getQuickSettingsIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.title_geo_logging))
				.setContentText(getString(GeoPrefs.isGeoLoggingActive(prefs)
						? R.string.message_geo_logging_active : R.string.message_geo_logging_passive, interval))
				.setSmallIcon(R.drawable.notification_refresh)
				.setContentIntent(open)
				.setOngoing(true)
				.build();
	}

	/**
	 * Drops a fix without accuracy or less accurate than the limit, and one closer in time than the
	 * logging interval to the last saved fix; saves the others.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (!location.hasAccuracy() || location.getAccuracy() > accuracyLimit) {
			return;
		}
		if (lastSavedTime != null && Math.abs(location.getTime() - lastSavedTime) < loggingIntervalMillis) {
			return;
		}
		try {
			store.saveRecord(new TrackPoint(location));
			lastSavedTime = location.getTime();
			store.retryPending();
		} catch (IOException e) {
			Log.w(TAG, "Cannot save a position", e);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
