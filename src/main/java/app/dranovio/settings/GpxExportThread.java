/*
 * Writes the record store's report to a document Uri on a background thread and passes any failure
 * to GpxExportErrorTask on the activity's UI thread.
 */
package app.dranovio.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import app.clock.RecordStore;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class GpxExportThread extends Thread {
    final Context context;
    final Uri uri;
    final Activity activity;

    GpxExportThread(DranoVioSettingsFragment DranoVioSettingsFragment, String threadName, Context context, Uri uri, Activity activity) {
        super(threadName);
        this.context = context;
        this.uri = uri;
        this.activity = activity;
    }

    public static void showExportError(Context context, Exception e) {
        toastExportError(context, e);
    }

    /**
     * The localized exception message is shown after a fixed English prefix.
     */
    private static void toastExportError(Context context, Exception e) {
        Toast.makeText(context, "Cannot export gpx file. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void run() {
        OutputStream os = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // An exception from opening the stream or writing the report goes to the single catch
            // below, and the close step still runs after it.
            os = new BufferedOutputStream(contentResolver.openOutputStream(uri));
            RecordStore recordStore = RecordStore.getInstance(context);
            recordStore.writeReport(os);
        } catch (Exception e) {
			activity.runOnUiThread(new GpxExportErrorTask(context, e));
        }
        // The stream is null if opening failed. Close errors are reported.
        if (os != null) try {
            os.close();
        } catch (IOException e) {
			activity.runOnUiThread(new GpxExportErrorTask(context, e));
		}
    }
}
