package app.filter;

import app.database.cursor.MediaCursor;

/**
 * Objects directly inside one folder of a path-based source (file, ftp, smb, dbx, onedrv): the
 * data URI up to and including its last '/' equals the folder prefix.
 */
public class FileFilter implements ObjectFilter {

    private final String folderPrefix;

    /**
     * @param folderPrefix the folder URI ending in '/', as loadFolderSummaries builds it
     */
    public FileFilter(final String folderPrefix) {
        this.folderPrefix = folderPrefix;
    }

    @Override
    public boolean matches(final MediaCursor cursor) {
        final byte[] data = cursor.getData();
        if (data == null) return false;
        final String uri = new String(data);
        return uri.substring(0, uri.lastIndexOf('/') + 1).equals(folderPrefix);
    }
}
