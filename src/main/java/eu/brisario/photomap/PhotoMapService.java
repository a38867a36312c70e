/*
 * Runs media scans as a service that watches its own scan events and stops itself once no client
 * is bound and nothing is left to do. Scan and geocoding completion and unbinding all go through
 * one idle check. Rebinding clears the unbound flag. The scan executor is tied to a node ID kept
 * in private preferences. A "lookback" start command picks a random on-this-day group, loads its
 * cover preview asynchronously and posts a notification that opens the main activity.
 */
package eu.brisario.photomap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import app.browser2.FileUtils;
import app.scan2.MediaScanService;
import app.scan2.SessionHandle;
import app.ui.SettingsPrefs;
import codec.HexCodec;
import items.ListItem;
import app.media.ScanObserver;
import loading.LoadCallback;
import cluster.ClusterItem;
import app.node.NodeId;
import app.executor.ScanExecutor;

public class PhotoMapService extends MediaScanService implements ScanObserver {

    /**
     * Volatile so that a write in onUnbind or onRebind is seen by the idle check when it is called
     * from scan callbacks.
     */
    private volatile boolean unbound = false;

    public PhotoMapService() {
        // Registered at construction and removed again in onDestroy.
        addListener(this);
    }

    private void stopIfIdle() {
        // All four conditions must hold. Because both completion callbacks and onUnbind call this,
        // whichever of them happens last is the one that stops the service.
        if (unbound && !isScanning() && !isGeocoding() && isRequestQueueEmpty()) {
            stopSelf();
        }
    }

    @Override
    protected ScanExecutor createExecutor() {
        SharedPreferences prefs = getSharedPreferences("ReacherService", Context.MODE_PRIVATE);
        // Later launches decode the stored string as hex.
        String idstr = prefs.getString("nodeID", null);
        if (idstr != null) {
            NodeId nodeId = new NodeId(HexCodec.decode(idstr));
            return new SessionHandle(nodeId);
        }
        // First run: a NodeId(1) is created and its toString form is persisted, so later runs
        // reuse the same ID.
        NodeId nodeId = new NodeId(1);
        prefs.edit().putString("nodeID", nodeId.toString()).apply();
        return new SessionHandle(nodeId);
    }

    @Override
    public void onScanFinished() {
        stopIfIdle();
    }

    @Override
    public void onGeocodingFinished() {
        stopIfIdle();
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeListener(this);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // Clearing the flag keeps a newly bound client from losing the service when a scan ends.
        unbound = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            if ("lookback".equals(intent.getAction())) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                TimeZone tz = SettingsPrefs.getTimeZone(prefs);
                // Date groups are loaded in the time zone from settings and filtered to today's
                // anniversaries; an empty result posts nothing.
                List objects = getLocationStore().loadDateGroups(14, false, tz);
                List onThisDay = FileUtils.getOnThisDay(tz, objects);
                if (!onThisDay.isEmpty()) {
                    final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent2 = new Intent(this, MainActivity.class);
                    intent2.setAction("lookback");
                    // CLEAR_TOP brings an existing MainActivity forward instead of stacking
                    // another one on top of it.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier
                    // pending intent of this kind. FLAG_IMMUTABLE stops receivers from altering
                    // the intent.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Random random = new Random();
                    // nextInt(size) yields an index from 0 to size-1; for example, with 3 groups
                    // any of indices 0, 1 or 2 is chosen.
                    final ListItem item = (ListItem) onThisDay.get(random.nextInt(onThisDay.size()));
                    ClusterItem clusterItem = item.getCover();
                    // The notification is built only once the preview has loaded, which is why the
                    // item and the pending intent are final for capture.
                    getLocationStore().loadPreviewAsync(clusterItem, new LoadCallback() {
                        @Override
                        public void onLoaded(Object key, Object bitmap, boolean fromDatabase) {
                            NotificationChannel channel = new NotificationChannel("LOOKBACK", PhotoMapService.this.getResources().getString(R.string.title_look_back), NotificationManager.IMPORTANCE_LOW);
                            // Creating a channel whose ID already exists does not add a duplicate,
                            // so calling this on every look-back is harmless.
                            notificationManager.createNotificationChannel(channel);

                            Notification.Builder notification = new Notification.Builder(PhotoMapService.this, "LOOKBACK");
                            notification
                                    .setSmallIcon(R.drawable.menu_look_back)
                                    .setContentTitle(PhotoMapService.this.getResources().getString(R.string.title_look_back))
                                    .setContentText(item.getTitle())
                                    .setAutoCancel(true)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentIntent(pendingIntent);
                            // With no bitmap, a plain text notification is posted without the
                            // big-picture style.
                            if (bitmap != null) {
                                notification.setStyle(new Notification.BigPictureStyle()
                                        .bigPicture((Bitmap) bitmap)
                                        .setBigContentTitle(PhotoMapService.this.getResources().getString(R.string.title_look_back))
                                        .setSummaryText(item.getTitle()));
                            }
                            // The fixed ID means each new look-back notification replaces the
                            // previous one.
                            notificationManager.notify(222222, notification.build());
                        }

                        @Override
                        public boolean isNeeded(Object key) {
                            // Always true, so the preview load is never skipped.
                            return true;
                        }
                    });
                }
            }
        }
        // The look-back handling leaves the restart mode from the superclass unchanged.
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        unbound = true;
        stopIfIdle();
        // Returning true asks the system to call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    @Override
    protected boolean isNotificationEnabled() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return SettingsPrefs.isScanNotifications(prefs);
    }
}
