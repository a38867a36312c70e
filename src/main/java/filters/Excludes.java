package filters;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Folders that never hold the user's own media: apps' private storage (Android/data,
 * Android/obb) and thumbnail caches (.thumbnails), anywhere under the scanned roots.
 */
public abstract class Excludes {

    /**
     * Checks the canonical path, so a link into an excluded folder is excluded too.
     */
    public static boolean isExcluded(File file) throws IOException {
        String path = file.getCanonicalPath() + "/";
        return path.contains("/Android/data/") || path.contains("/Android/obb/")
                || path.toLowerCase(Locale.ROOT).contains("/.thumbnails/");
    }
}
