/*
 * Provides video thumbnails and opens a file in another app. getVideoThumbnail tries the media
 * store's stored thumbnail for the video at a path, falls back to extracting a frame from the
 * file, and scales whatever it gets through BitmapUtils. openFile guesses a MIME type from the
 * file name and sends a view intent, showing a toast when no app can handle it.
 */
package app.storage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import app.image.BitmapUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLConnection;

public abstract class MediaUtils {

    public static Bitmap getVideoThumbnail(Context context, File file,
                                           int desiredWidth, int desiredHeight) {
        Bitmap frame = null;
        Cursor cursor = null;
        try {
            // Finds the media store row whose DATA column equals the file's absolute path. A
            // SecurityException leaves cursor null, which skips straight to the direct fallback.
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, // projection
                    MediaStore.Video.Media.DATA + "=?",
                    new String[]{file.getAbsolutePath()},
                    null); // sort order
        } catch (SecurityException e) {
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row's _ID is used to fetch the MINI_KIND thumbnail; an
                // error from that lookup leaves frame null.
                int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                try {
                    frame = MediaStore.Video.Thumbnails.getThumbnail(
                            context.getContentResolver(), videoId,
                            MediaStore.Video.Thumbnails.MINI_KIND, null);
                } catch (NullPointerException | IllegalStateException e) {
                }
            }
            cursor.close();
        }
        // Fallback extracts a frame directly from the file path. If this is still null, null is
        // returned without scaling.
        if (frame == null) frame = ThumbnailUtils.createVideoThumbnail(
                file.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (frame != null) frame = BitmapUtils.scaleBitmap(
                frame, desiredWidth, desiredHeight);
        return frame;
    }

    private static String guessMimeType(File file) {
        try {
            // Guesses from the file's URL form, which ends in the file name; the result is null
            // when the extension is unknown.
            return URLConnection.guessContentTypeFromName(
                    file.toURI().toURL().toExternalForm());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static void openFile(Context context, File file) {
        String mimeType = guessMimeType(file);
        if (mimeType == null)
            mimeType = "*/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No activity found to display the file.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
