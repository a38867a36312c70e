/*
 * Builds and caches one Google Drive client per device account name, and posts the app's
 * notification. getDrive resolves the account through a Drive-scoped OAuth2 credential and wraps
 * the credential's request setup with three-minute timeouts. It stores the client under a
 * "PhotoMap:"-prefixed key, all under the class lock. showNotification does not touch the cache.
 */
package cloud;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import res.DrawableRes;
import res.StringRes;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DriveServices {

    private static final Map<String, Drive> drives = new HashMap<>();

    public static Drive getDrive(Context context, String accountName) throws IOException {
        synchronized (DriveServices.class) {
            // The key format matches the put below, so a later call for the same name returns the
            // cached client without checking the account again.
            Drive drive = drives.get("PhotoMap:" + accountName);
            if (drive == null) {
                List<String> scope = Collections.singletonList("https://www.googleapis.com/auth/drive");
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scope);
                credential.setBackOff(new ExponentialBackOff());
                credential.setSelectedAccountName(accountName);
                // When no device account matches the name, the credential's selected name stays
                // null. The method then throws before anything is cached, so the next call tries
                // again.
                if (credential.getSelectedAccountName() == null) {
                    throw new IOException("Account with name " + accountName + " doesn't exist.");
                }
                HttpRequestInitializer configured = withTimeouts(credential);
                drive = new Drive.Builder(new NetHttpTransport(),
                        GsonFactory.getDefaultInstance(),
                        configured)
                        .setApplicationName("PhotoMap")
                        // a root URL set in "photomap.drive.url" (a local replacement) takes every call
                        .setRootUrl(System.getProperty("photomap.drive.url", Drive.DEFAULT_ROOT_URL))
                        .build();
                drives.put("PhotoMap:" + accountName, drive);
            }
            return drive;
        }
    }

    /**
     * The credential's initializer runs first so that the timeouts set after it take effect. 3 *
     * 60000 ms is 180000 ms, i.e. three minutes for connecting and three for reading.
     */
    private static void initializeRequest(HttpRequestInitializer initializer, HttpRequest request) throws IOException {
        initializer.initialize(request);
        request.setConnectTimeout(3 * 60000);
        request.setReadTimeout(3 * 60000);
    }

    private static HttpRequestInitializer withTimeouts(HttpRequestInitializer initializer) {
        return request -> initializeRequest(initializer, request);
    }


    public static void showNotification(Context context, Intent targetIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                .setSmallIcon(DrawableRes.notificationIcon)
                .setContentText(context.getResources().getString(StringRes.notificationText))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the ID is fixed, each call replaces the notification already shown instead of
        // adding another. FLAG_UPDATE_CURRENT with request code 0 makes the pending intent carry
        // the latest targetIntent's extras.
        manager.notify(4663413, builder.build());
    }
}
