/*
 * Writes a KML export of the record store to a document Uri on a background thread and reports
 * open, write or close failures through KmlExportErrorTask on the activity's UI thread.
 */
package app.dranovio.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import app.clock.RecordStore;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

class KmlExportThread extends Thread {
    final Context context;
    final Uri uri;
    final Activity activity;

    KmlExportThread(DranoVioSettingsFragment DranoVioSettingsFragment, String threadName, Context context, Uri uri, Activity activity) {
        super(threadName);
        this.context = context;
        this.uri = uri;
        this.activity = activity;
    }

    public static void showExportError(Context context, FileNotFoundException e) {
        toastExportError(context, e);
    }

    /**
     * The localized message is shown after a fixed English prefix; only FileNotFoundException is
     * accepted, which is why run rewraps other I/O errors.
     */
    private static void toastExportError(Context context, FileNotFoundException e) {
        Toast.makeText(context, "Cannot export KML file. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void run() {
        OutputStream os = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            os = new BufferedOutputStream(contentResolver.openOutputStream(uri));
            RecordStore recordStore = RecordStore.getInstance(context);
            // A FileNotFoundException from opening the Uri is reported as it is, while any other
            // IOException reaches the second catch.
            recordStore.writeExport(os, "PhotoMap", "");
        } catch (FileNotFoundException e) {
			activity.runOnUiThread(new KmlExportErrorTask(context, e));
        } catch (IOException e) {
			// The original localized message is carried into a new FileNotFoundException, so every
			// failure reaches the error task as the one exception type that showExportError takes.
			activity.runOnUiThread(new KmlExportErrorTask(context, new FileNotFoundException(e.getLocalizedMessage())));
        }
        // The stream is null if opening failed. Close errors are reported as well.
        if (os != null) try {
            os.close();
        } catch (IOException e) {
			activity.runOnUiThread(new KmlExportErrorTask(context, new FileNotFoundException(e.getLocalizedMessage())));
		}
    }
}
