/*
 * DocumentFile backed by a java.io.File for plain file system paths. Deletion walks the tree
 * itself, and createDirectory reuses an existing directory rather than failing.
 */
package documentfile;

import android.net.Uri;
import android.util.Log;

import java.io.File;

class RawDocumentFile
extends DocumentFile {
    private File file;

    RawDocumentFile(DocumentFile documentFile, File file) {
        super(documentFile);
        this.file = file;
    }

    /**
     * Works depth-first: each subdirectory is emptied before it is deleted. A failure is logged
     * and recorded, but the walk goes on, so everything that can be removed is removed. listFiles
     * returns null for a non-directory or unreadable path, which leaves nothing to delete.
     */
    private static boolean deleteContents(File file) {
        File[] children = file.listFiles();
        boolean success = true;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    success &= RawDocumentFile.deleteContents(child);
                }
                if (!child.delete()) {
                    Log.w("DocumentFile", "Failed to delete " + child);
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        File directory = new File(this.file, displayName);
        // An existing directory counts as success. mkdir fails when a plain file already has the
        // name or the parent is missing, and then null is returned.
        if (!directory.isDirectory() && !directory.mkdir()) {
            return null;
        }
        return new RawDocumentFile(this, directory);
    }

    @Override
    public boolean delete() {
        // The result is ignored; the outcome comes from deleting the file itself, which fails if
        // anything remains inside it.
        RawDocumentFile.deleteContents(this.file);
        return this.file.delete();
    }

    @Override
    public boolean exists() {
        return this.file.exists();
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(this.file);
    }

    @Override
    public long lastModified() {
        return this.file.lastModified();
    }
}
