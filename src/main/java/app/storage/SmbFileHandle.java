package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.PathUtils;
import app.util.SmbUris;

import streams.StreamBytes;

import f7.d0_2;
import f7.e0_2;
import f7.h0_2;
import f7.i0_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * FileHandle for smb URIs. Every instance opens a session in its constructor, including the
 * instances made for parents, children and renames.
 */
public class SmbFileHandle implements FileHandle {
    private final Uri uri;
    private final String uriString;
    private final Context context;
    private final e0_2 smbFile;

    public SmbFileHandle(final Context context, final Uri uri) throws MalformedURLException {
        this.context = context;
        this.uri = uri;
        this.uriString = uri.toString();
        // A malformed URI surfaces here as MalformedURLException, before any operation is called.
        this.smbFile  = new e0_2(uriString, SmbUris.openSession(context,uri));
    }

    @Override
    public FileDetails getInfo() throws IOException {
        return FileInfoReader.readInfo(this);
    }

    @Override
    public long getLastModified() throws d0_2 {
        return smbFile.W();
    }

    @Override
    public InputStream openInputStream() throws d0_2 {
        return new h0_2(smbFile);
    }

    @Override
    public List getParentFiles() throws MalformedURLException {
        final ArrayList<FileHandle> files = new ArrayList<>();
        final String path = uri.getPath();

        // Only directory URIs, whose path ends in '/', get a parent. A file URI yields an empty
        // list.
        if (path.charAt(path.length() - 1) != '/') {
            return files;
        }

        // Example: "/share/dir/" is stripped to "/share/dir", the parent is "/share", and
        // appendPath("") rebuilds it as "/share/".
        final String strippedPath = path.substring(0, path.length() - 1);
        final int index = strippedPath.lastIndexOf('/');

        if (index != -1) {
            final String parentPath = strippedPath.substring(0, index);
            final Uri smbUri = new Uri.Builder().scheme("smb")
                    .encodedAuthority(uri.getEncodedAuthority())
                    .encodedPath(parentPath).appendPath("").build();

            // The trailing '/' keeps the parent a directory URI, so getParentFiles works on it
            // too.
            files.add(new SmbFileHandle(context, smbUri));
        }

        return files;
    }

    @Override
    public void delete() {
        try {
            // Delete failures are swallowed, so callers get no signal.
            smbFile.delete();
        }
        catch (d0_2 e) {
            // ignore
        }
    }

    @Override
    public void copyFrom(File oldFile) throws IOException {
        StreamBytes.copy(new FileInputStream(oldFile), new i0_2(smbFile, false), true);
    }

    @Override
    public boolean exists() throws d0_2 {
        return smbFile.v();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        // No descriptor is available for SMB. Callers must use the streams.
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public void writeFrom(InputStream inputStream) throws IOException {
        // The output stream is closed here. The input stream stays owned by the caller.
        try (OutputStream outputStream = new i0_2(smbFile, false)) {
            StreamBytes.copy(inputStream, outputStream, false);
        }
    }

    @Override
    public String getName() {
        final String name = smbFile.B();

        // A trailing '/' is stripped, so directories report plain names. An empty name is returned
        // as is.
        if (!name.isEmpty() && name.charAt(name.length() - 1) == '/') {
            return name.substring(0, name.length() - 1);
        }

        return name;
    }

    @Override
    public List listFiles() throws d0_2, MalformedURLException {
        final List result = new ArrayList();
        final e0_2[] files = smbFile.g0();

        if (files != null) {
            for (e0_2 file : files) {
                if (file.P()) {
                    // Children are built by appending to this URI's string, so this URI must end
                    // in '/'.
                    result.add(new SmbFileHandle(context, Uri.parse(uriString + file.B())));
                }
            }
        }

        return result;
    }

    @Override
    public Uri rename(String newFileName) throws d0_2, MalformedURLException {
        final e0_2 newFile = new e0_2(new e0_2(smbFile.D(),
                SmbUris.openSession(context,uri)), newFileName);
        smbFile.m0(newFile);

        // The returned URI replaces only the last path segment. path() encodes newFileName.
        return new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority())
                .path(PathUtils.replaceLastSegment(uri.getPath(), newFileName)).build();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long l) throws d0_2 {
        smbFile.r0(l);
    }

    @Override
    public String getAbsolutePath() {
        return SmbUris.getShareRoot(uriString);
    }

    @Override
    public long length() throws d0_2 {
        return smbFile.Z();
    }

    @Override
    public String getMimeType() {
        return MimeTypes.getMimeType(PathUtils.getExtension(uriString));
    }

    @Override
    public void createDirectory(String dirName) throws d0_2, MalformedURLException {
        new e0_2(smbFile, dirName).h0();
    }
}
