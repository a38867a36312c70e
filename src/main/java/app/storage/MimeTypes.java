/*
 * Maps a file extension in any case to a MIME type through the platform table, answering VOB
 * directly; null or empty input gives null.
 */
package app.storage;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public abstract class MimeTypes {

    public static String getMimeType(String extension) {
        if (extension == null || extension.isEmpty()) return null;
        if (extension.equalsIgnoreCase("VOB")) return "video/mpeg";
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }
}
