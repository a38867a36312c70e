/*
 * Handles a broadcast by posting a low-importance notification on the "DIARY" channel. It asks the
 * user to summarize the day, and tapping it opens MainActivity with the action "diary".
 */
package eu.brisario.photomap.diary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.brisario.photomap.MainActivity;
import eu.brisario.photomap.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notationIntent = new Intent(context, MainActivity.class);
        notationIntent.setAction("diary");
        // CLEAR_TOP means that if MainActivity is already in the task, the activities above it are
        // closed rather than a new one being stacked on top.
        notationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationChannel feedbackChannel = new NotificationChannel("DIARY", context.getResources().getString(R.string.title_diary), NotificationManager.IMPORTANCE_LOW);
        // Creating a channel that already exists does not duplicate it, so running this on every
        // alarm is harmless.
        notificationManager.createNotificationChannel(feedbackChannel);

        Notification.Builder builder = new Notification.Builder(context, "DIARY")
                .setSmallIcon(R.drawable.menu_diary)
                .setContentTitle(context.getResources().getString(R.string.title_diary))
                .setContentText(context.getText(R.string.message_summarize_your_day))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Because the notification id is fixed, a new reminder replaces any earlier one that is
        // still showing instead of adding another.
        notificationManager.notify(111111, notification);
    }
}
