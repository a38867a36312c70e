package app.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Places for images the app writes itself: a folder in the shared Pictures directory and a new,
 * not yet used JPEG name in it.
 */
public abstract class StorageUtil {

    /**
     * The named folder in the shared Pictures directory, created when missing. Built on the
     * external storage root, the same place as getExternalStoragePublicDirectory on a device.
     */
    public static File publicDirectory(final String folderName) {
        final File dir = new File(new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES), folderName);
        dir.mkdirs();
        return dir;
    }

    /**
     * A JPEG file in dir named by the current time, e.g. IMG_20240131_142501.jpg; "_1", "_2" ...
     * is appended while the name is taken. The file itself is not created.
     */
    public static File uniqueFile(final File dir) {
        final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "IMG_" + stamp + ".jpg");
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, "IMG_" + stamp + "_" + n + ".jpg");
        }
        return file;
    }
}
