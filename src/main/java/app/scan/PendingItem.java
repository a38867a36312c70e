package app.scan;

import android.net.Uri;

/**
 * A media item found by a scan, not yet matched with the index: type 3 image or 5 video, its URI
 * and its modification time in milliseconds.
 */
public class PendingItem {

    private final short type;
    private final Uri uri;
    private final long modified;

    public PendingItem(short type, Uri uri, long modified) {
        this.type = type;
        this.uri = uri;
        this.modified = modified;
    }

    public short getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public long getModified() {
        return modified;
    }
}
