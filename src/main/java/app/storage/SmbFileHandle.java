/*
 * Implements FileHandle for SMB shares by wrapping a jcifs SmbFile built from the URI string and a
 * session from SmbUris.openSession. Most operations delegate straight to that SmbFile. Directory
 * navigation works on URI strings and relies on directory URIs ending in '/': listFiles produces
 * them by appending jcifs directory names, and getParentFiles checks for that slash before walking
 * up.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.PathUtils;
import app.util.SmbUris;

import streams.StreamBytes;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class SmbFileHandle implements FileHandle {
    private final Uri uri;
    private final String uriString;
    private final Context context;
    private final SmbFile smbFile;

    public SmbFileHandle(final Context context, final Uri uri) throws MalformedURLException {
        this.context = context;
        this.uri = uri;
        this.uriString = uri.toString();
        // Every construction calls SmbUris.openSession, so each parent or child handle built below
        // repeats that call.
        this.smbFile  = new SmbFile(uriString, SmbUris.openSession(context,uri));
    }

    @Override
    public FileEntry getInfo() throws IOException {
        return FileInfoReader.readInfo(this);
    }

    @Override
    public long getLastModified() throws SmbException {
        return smbFile.lastModified();
    }

    @Override
    public InputStream openInputStream() throws SmbException {
        return new SmbFileInputStream(smbFile);
    }

    @Override
    public List getParentFiles() throws MalformedURLException {
        final ArrayList<FileHandle> files = new ArrayList<>();
        final String path = uri.getPath();

        // Only a directory URI, which ends in '/', is walked up; a file URI gets an empty list.
        if (path.charAt(path.length() - 1) != '/') {
            return files;
        }

        // Example: /share/a/b/ strips to /share/a/b, the last '/' is at index 8 and the parent
        // path is /share/a. appendPath("") then restores the trailing slash, giving /share/a/.
        final String strippedPath = path.substring(0, path.length() - 1);
        final int index = strippedPath.lastIndexOf('/');

        if (index != -1) {
            final String parentPath = strippedPath.substring(0, index);
            final Uri smbUri = new Uri.Builder().scheme("smb")
                    .encodedAuthority(uri.getEncodedAuthority())
                    .encodedPath(parentPath).appendPath("").build();

            // At most one parent is returned.
            files.add(new SmbFileHandle(context, smbUri));
        }

        return files;
    }

    @Override
    public void delete() {
        try {
            // SmbException is swallowed, so this method never reports a failure to its caller.
            smbFile.delete();
        }
        catch (SmbException e) {
            // ignore
        }
    }

    @Override
    public void copyFrom(File oldFile) throws IOException {
        try (InputStream inputStream = new FileInputStream(oldFile)) {
            // The output stream is opened with append set to false, so it overwrites. Only the
            // local input stream is closed by this try block.
            StreamBytes.copy(inputStream, new SmbFileOutputStream(smbFile, false), true);
        }
    }

    @Override
    public boolean exists() throws SmbException {
        return smbFile.exists();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        // SMB offers no file descriptor here, so callers must use the stream methods.
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public void writeFrom(InputStream inputStream) throws IOException {
        // Opened without append, so any existing content is replaced, and closed by
        // try-with-resources. The input stream is left for the caller to close.
        try (OutputStream outputStream = new SmbFileOutputStream(smbFile, false)) {
            StreamBytes.copy(inputStream, outputStream, false);
        }
    }

    @Override
    public String getName() {
        final String name = smbFile.getName();

        // jcifs reports directory names with a trailing '/'. It is dropped so that files and
        // folders are named alike, and the empty check keeps charAt in range.
        if (!name.isEmpty() && name.charAt(name.length() - 1) == '/') {
            return name.substring(0, name.length() - 1);
        }

        return name;
    }

    @Override
    public List listFiles() throws SmbException, MalformedURLException {
        final List result = new ArrayList();
        // A null array yields an empty result.
        final SmbFile[] files = smbFile.listFiles();

        if (files != null) {
            for (SmbFile file : files) {
                // Only subdirectories are kept. Each child URI is this URI string plus the jcifs
                // name, which for a directory already ends in '/', so the child can be walked
                // again by getParentFiles and listFiles.
                if (file.isDirectory()) {
                    result.add(new SmbFileHandle(context, Uri.parse(uriString + file.getName())));
                }
            }
        }

        return result;
    }

    @Override
    public Uri rename(String newFileName) throws IOException {
        // The target is a sibling: a fresh SmbFile for the parent directory, with its own session
        // call, combined with the new name.
        final SmbFile newFile = new SmbFile(new SmbFile(smbFile.getParent(),
                SmbUris.openSession(context,uri)), newFileName);
        smbFile.renameTo(newFile);

        // The returned URI is rebuilt from the scheme, the authority and the path with its last
        // segment replaced. path() encodes the new name, unlike the encoded setters used in
        // getParentFiles.
        return new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority())
                .path(PathUtils.replaceLastSegment(uri.getPath(), newFileName)).build();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long l) throws SmbException {
        smbFile.setLastModified(l);
    }

    @Override
    public String getAbsolutePath() {
        return SmbUris.getShareRoot(uriString);
    }

    @Override
    public long length() throws SmbException {
        return smbFile.length();
    }

    @Override
    public String getMimeType() {
        // The type comes from the extension of the full URI string, not from the server.
        return MimeTypes.getMimeType(PathUtils.getExtension(uriString));
    }

    @Override
    public void createDirectory(String dirName) throws IOException {
        new SmbFile(smbFile, dirName).mkdir();
    }
}
