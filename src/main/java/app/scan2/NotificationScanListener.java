/*
 * Turns scan callbacks into one system notification keyed by the watch id. It keeps counters,
 * phase timestamps and up to 50 problem messages, and passes them as extras to a details activity
 * opened from the notification. Phase events (start, structure, existing, new, finished) always
 * redraw the notification. Per-object events redraw it only when more than two seconds have passed
 * since the last redraw. The constructor registers a low-importance channel, and every
 * notification built here is posted to it; once the scan has finished with no problems, the
 * notification is cancelled instead of redrawn.
 */
package app.scan2;

import res.DrawableRes;
import res.StringRes;
import app.scan.ScanListener;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import biz.pelterix.android.commons.service.ScanDetailsActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ScanListener that shows in the system notification bar.
 * 
 *
 */
class NotificationScanListener implements ScanListener {
	
	// indicates we are finished
	private boolean finished = false;
	
	// System.currentTimeMillis() at the time the scan started
	private Long scanStartTime = null;
	
	// System.currentTimeMillis() when the listener was notified that the
	// scanning of new objects was completed (see onNewObjectsScanned)
	private Long newObjectsScanTime = null;
	
	// System.currentTimeMillis() when the listener was notified that the
	// scanning of existing objects was completed (see onExistingObjectsScanned)
	private Long existingObjectsScanTime = null;
	
	// System.currentTimeMillis() when the listener was notified that the
	// structure scanning was completed (see onStructureScanned)
	private Long structureScanTime = null;

	// this is used to update the details activity
	// when the notification is clicked
	private final ArrayList<String> problems = new ArrayList<>();
	/**
	 * Serves as the progress bar maximum, while notModifiedCount + scannedCount is its current
	 * value.
	 */
	private final AtomicInteger foundCount = new AtomicInteger(0);
	private int removedCount = 0;
	private int notModifiedCount = 0;
	private int scannedCount = 0;
	private int addedCount = 0;
	
	private final Context context;
	private final NotificationManager notificationManager;
	
	/**
	 * Also the id passed to notify and cancel, so each watch id owns one notification and each
	 * post replaces the previous one.
	 */
	private final int notificationId;
	
	// name of the scan, shown in the notification
	private final String scanName;
	
	private final String appLabel; 
	
	// the system.currentTimeMillis() when the last update was sent
	// progress updates are not sent more often than every two seconds
	private Long lastUpdateTime = null;
	
	NotificationScanListener(Context ctx, int watchId, String scanName) { 
		context = ctx;
		notificationId = watchId;
		this.scanName = scanName;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Built on every construction with the same channel id; the platform treats a repeated
		// registration of an existing id as an update, not as a second channel.
		NotificationChannel channel = new NotificationChannel("DIARY", context.getResources().getString(StringRes.notificationChannelName), NotificationManager.IMPORTANCE_LOW);
		notificationManager.createNotificationChannel(channel);
		appLabel = context.getString(context.getApplicationInfo().labelRes);
	}
	
	/**
	 * Stamps lastUpdateTime before choosing a branch, so even the cancel path restarts the
	 * two-second throttle.
	 */
	private synchronized void showNotification() {
		lastUpdateTime = System.currentTimeMillis();
		// A finished scan that reported problems keeps its notification, so the problem list stays
		// reachable through the details action.
		if (finished && problems.isEmpty()) notificationManager.cancel(notificationId);
		else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DIARY");
			builder.setContentTitle(appLabel);
			if (problems.isEmpty()) builder.setSmallIcon(DrawableRes.notificationIcon);
			else builder.setSmallIcon(DrawableRes.notificationProblemIcon);

			if (finished) {
				builder.setContentText(scanName + " - " + context.getResources().getString(StringRes.scanFinished));
			} else {
				builder.setContentText(scanName + " - " + context.getResources().getText(StringRes.scanRunning));
			}
			
			// Finished shows no bar, and nothing found yet shows an indeterminate bar. Otherwise
			// the bar is determinate: with 40 found, 10 not modified and 15 scanned it shows 25 of
			// 40.
			if (finished) builder.setProgress(0, 0, false);
			else if (foundCount.get() == 0) builder.setProgress(0, 0, true);
			else builder.setProgress(foundCount.get(), notModifiedCount + scannedCount, false);
			
			Intent i = new Intent(context, ScanDetailsActivity.class);
			// Extras are ignored when intents are compared, but the action is not. Using the scan
			// name as the action gives each scan its own PendingIntent even though the request
			// code is always 0.
			i.setAction(scanName);
			i.putExtra("found", foundCount.get());
			i.putExtra("removed", removedCount);
			i.putExtra("notModified", notModifiedCount);
			i.putExtra("scanned", scannedCount);
			i.putExtra("added", addedCount);
			i.putExtra("notificationId", notificationId);
			i.putStringArrayListExtra("problems", problems);
			
			// Durations are measured from the scan start. With a start at 1000 and this redraw at
			// 6000, scanTime is 5000 ms. Each phase time is added only once that phase has been
			// reached.
			if (scanStartTime != null) {
				i.putExtra("scanTime", lastUpdateTime - scanStartTime);
				if (newObjectsScanTime != null) i.putExtra("newObjectsScanTime", newObjectsScanTime - scanStartTime);
				if (existingObjectsScanTime != null) i.putExtra("existingObjectsScanTime", existingObjectsScanTime - scanStartTime);
				if (structureScanTime != null) i.putExtra("structureScanTime", structureScanTime - scanStartTime);
			}
			
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
			// tap always opens the latest counts.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			NotificationCompat.Action detailsAction = new NotificationCompat.Action.Builder(
					DrawableRes.detailsIcon, context.getResources().getString(StringRes.details), contentIntent).build();
			builder.addAction(detailsAction);
			
			// A tap on the body and a tap on the Details action fire the same intent, and
			// auto-cancel dismisses the notification on tap.
			builder.setContentIntent(contentIntent).setAutoCancel(true);
			notificationManager.notify(notificationId, builder.build());
		}
	}

	/**
	 * A null value means nothing has been shown yet. A gap of exactly 2000 ms does not redraw;
	 * only a longer one does.
	 */
	private synchronized void updateNotificationIfDue() {
		if (lastUpdateTime == null || (System.currentTimeMillis() - lastUpdateTime) > 2000) {
			showNotification();
		}
	}

	@Override
	public synchronized void onProblem(Uri uri, String msg) {
		// Once 50 messages are stored, further problems are dropped silently, without even a
		// throttled redraw.
		if (problems.size() >= 50) return;
		if (uri != null && uri.getScheme() != null) {
			String scheme = uri.getScheme();
			// Only file, content, ftp and smb URIs are prefixed to the message. Other schemes, a
			// missing scheme or a null uri keep just the bare message.
			if (scheme.equals(ContentResolver.SCHEME_FILE) ||
					scheme.equals(ContentResolver.SCHEME_CONTENT) ||
					scheme.equals("ftp") || scheme.equals("smb")) {
				problems.add(uri + " - " + msg);
			} else problems.add(msg);
		} else problems.add(msg);
		updateNotificationIfDue();
	}

	@Override
	public void onExistingObjectsScanned() {
		// Records when this phase ended, then redraws at once, bypassing the throttle.
		existingObjectsScanTime = System.currentTimeMillis();
		showNotification();
	}

	@Override
	public void onObjectScanned(boolean add) {
		++scannedCount;
		if (add) ++addedCount;
		updateNotificationIfDue();
	}

	@Override
	public void onNewObjectsScanned() {
		newObjectsScanTime = System.currentTimeMillis();
		showNotification();
	}

	@Override
	public void onScanStarted() {
		scanStartTime = System.currentTimeMillis();
		showNotification();
	}

	@Override
	public void onObjectNotModified() {
		++notModifiedCount;
		updateNotificationIfDue();
	}

	@Override
	public void onObjectFound() {
		foundCount.incrementAndGet();
		updateNotificationIfDue();
	}

	@Override
	public void onScanFinished() {
		// The forced redraw either cancels the notification or shows the final state; per-object
		// events that arrive later still go through the throttle.
		finished = true;
		showNotification();
		
	}

	@Override
	public void onStructureScanned() {
		structureScanTime = System.currentTimeMillis();
		showNotification();
	}

	@Override
	public void onObjectRemoved() {
		++removedCount;
		updateNotificationIfDue();
	}
	
}
