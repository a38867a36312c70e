/*
 * Immutable value holding a URI, a name, a long and a MIME type, compared by value over all four
 * fields. The long is read only through getLastModified, and equals and hashCode use the same four
 * fields, so instances work as hash keys.
 */
package app.storage;

import android.net.Uri;

public class FileInfo {
    final Uri uri;
    final String name;
    final long size;
    final String mimeType;

    /**
     * Package-private, so only app.storage code builds these; any of the object fields may be
     * null.
     */
    FileInfo(Uri uri, String name, long size, String mimeType) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * The size field holds the document's last-modified time, which is what UriEncoder passes.
     */
    public long getLastModified() {
        return size;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileInfo fileInfo = (FileInfo) o;

        // The primitive is compared first, then each object field null-safely, with two nulls
        // counting as equal.
        if (size != fileInfo.size) return false;
        if (uri != null ? !uri.equals(fileInfo.uri) : fileInfo.uri != null) return false;
        if (name != null ? !name.equals(fileInfo.name) : fileInfo.name != null) return false;
        return mimeType != null ? mimeType.equals(fileInfo.mimeType) : fileInfo.mimeType == null;
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        // Folds the 64-bit value into 32 bits by XORing its high half onto its low half, e.g.
        // 0x100000001 gives 0x100000000, which casts to 0.
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);

        return result;
    }
}
