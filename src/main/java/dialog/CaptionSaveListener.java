package dialog;

import android.net.Uri;

/**
 * The screen that writes a caption into the file at a URI.
 */
public interface CaptionSaveListener {

    void saveCaption(Uri uri, String caption);
}
