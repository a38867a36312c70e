/*
 * Wraps one Dropbox path as a FileHandle and turns each operation into a Dropbox API v2 call. The
 * URI's authority picks a DbxClientV2 from ClientCache, and its path is passed on as the Dropbox
 * path. Each method fetches the client anew and keeps no state besides the URI. DbxException from
 * the SDK is rethrown as IOException, except in delete and exists, which absorb it. Methods that
 * read metadata accept only file entries, while listFiles returns only subfolders, each as a new
 * DropboxFile built from this URI.
 */
package app.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.PathUtils;
import cloud.ClientCache;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GpsCoordinates;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.MediaInfo;
import com.dropbox.core.v2.files.MediaMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;
import geo.GeoPoint2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxFile implements FileHandle
{
	/**
	 * Immutable dbx URI: its authority is the ClientCache key and its path is the Dropbox path
	 * used by most calls.
	 */
	private final Uri uri;


	public DropboxFile(Uri uri)
	{
		this.uri = uri;
	}


	@Override
	public FileEntry getInfo() throws IOException
	{
		// Media info is requested so that the location and time taken of photos and videos can be
		// read; a folder fails the FileMetadata check below.
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		Metadata entry;
		try
		{
			entry = client.files().getMetadataBuilder(getPath())
				.withIncludeMediaInfo(Boolean.TRUE).start();
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		if(!(entry instanceof FileMetadata))
			throw new IOException("No file metadata.");
		MediaInfo mediaInfo = ((FileMetadata)entry).getMediaInfo();
		// With no media info, or with info that does not yet hold metadata, the entry carries only
		// the name.
		if(mediaInfo == null || !mediaInfo.isMetadata())
			return new FileEntry(getName(), null, null);
		MediaMetadata metadata = mediaInfo.getMetadataValue();
		// Location and time taken are each optional, so either may reach FileEntry as null.
		GpsCoordinates location = metadata.getLocation();
		GeoPoint2 coordinates = null;
		if(location != null) {
			coordinates = new GeoPoint2(
				location.getLatitude(), location.getLongitude());
		}
		Date timestamp = metadata.getTimeTaken();
		return new FileEntry(getName(), coordinates, timestamp);
	}


	@Override
	public long getLastModified() throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		Metadata entry;
		try
		{
			entry = client.files().getMetadata(getPath());
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		if(!(entry instanceof FileMetadata))
			throw new IOException("No file metadata.");
		// Uses the client-side modification time, converted to milliseconds since the epoch.
		return ((FileMetadata)entry).getClientModified().getTime();
	}


	@Override
	public InputStream openInputStream() throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		DbxDownloader<FileMetadata> download;
		try
		{
			download = client.files().download(getPath());
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		// The stream reads from the download response, and the caller should close it to end the
		// request.
		return download.getInputStream();
	}


	@Override
	public List getParentFiles()
	{
		List files = new ArrayList();
		String path = uri.getPath();
		// Drops one trailing slash so that lastIndexOf finds the parent separator: "/a/b/" becomes
		// "/a/b" and the parent path is "/a". For "/a" the parent path is empty, the root. For "/"
		// nothing is left, so no parent is added.
		if(path.charAt(path.length() - 1) == '/')
			path = path.substring(0, path.length() - 1);
		int index = path.lastIndexOf('/');
		if(index != -1)
		{
			path = path.substring(0, index);
			// The parent always gets the dbx scheme and the decoded authority, whatever scheme
			// this URI had.
			Uri parentUri = new Uri.Builder().scheme("dbx")
				.authority(uri.getAuthority()).path(path).build();
			files.add(new DropboxFile(parentUri));
		}
		return files;
	}


	@Override
	public void delete()
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		try
		{
			// Any DbxException is swallowed, so a delete never reports failure.
			client.files().delete(getPath());
		}
		catch(DbxException e) {}
	}


	@Override
	public void copyFrom(File source) throws IOException
	{
		InputStream input = new BufferedInputStream(new FileInputStream(
			source));
		try
		{
			// The local stream is closed in the finally block even when the upload throws.
			writeFrom(input);
		}
		finally
		{
			input.close();
		}
	}


	@Override
	public boolean exists()
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		try
		{
			// Any DbxException counts as "does not exist", including failures unrelated to a
			// missing path.
			client.files().getMetadata(uri.getPath());
		}
		catch(DbxException e)
		{
			return false;
		}
		return true;
	}


	@Override
	public ParcelFileDescriptor openFileDescriptor() throws IOException
	{
		throw new IOException("File descriptor not supported.");
	}


	@Override
	public void writeFrom(InputStream input) throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		// OVERWRITE replaces any existing file at the path instead of failing on a conflict. The
		// input is read but left open for the caller.
		UploadBuilder upload = client.files().uploadBuilder(uri.getPath())
			.withMode(WriteMode.OVERWRITE);
		try
		{
			upload.uploadAndFinish(input);
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
	}


	@Override
	public String getName()
	{
		return uri.getLastPathSegment();
	}


	@Override
	public Uri rename(String name) throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		String path = getPath();
		// A path with no slash is rejected. A trailing slash is trimmed so that the last real
		// segment is replaced, so "/a/b/" is moved as "/a/b".
		int index = path.lastIndexOf('/');
		if(index == -1)
			throw new IOException("Invalid path.");
		if(index == path.length() - 1)
			path = path.substring(0, path.length() - 1);
		String newPath = PathUtils.replaceLastSegment(path, name);
		try
		{
			// The move happens on the server. The returned URI keeps this URI's scheme and encoded
			// authority with the new path, while this handle still holds the old path.
			client.files().move(path, newPath);
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		return new Uri.Builder().scheme(uri.getScheme())
			.encodedAuthority(uri.getEncodedAuthority())
			.path(newPath).build();
	}


	@Override
	public List listFiles() throws IOException
	{
		List files = new ArrayList();
		DbxClientV2 client = ClientCache.getClient(uri.getAuthority());
		ListFolderResult result = null;
		try
		{
			do
			{
				// The first pass lists the folder, and later passes follow the cursor while
				// getHasMore is true, so a large folder is gathered page by page.
				if(result == null)
				{
					String path = uri.getPath();
					// The Dropbox API names the root folder with an empty string, not "/".
					if(path.equals("/"))
						path = "";
					result = client.files().listFolder(path);
				}
				else
					result = client.files().listFolderContinue(result.getCursor());
				List<Metadata> entries = result.getEntries();
				for(Metadata entry : entries)
				{
					// Files are skipped; only subfolders are returned.
					if(!(entry instanceof FolderMetadata))
						continue;
					String uriString = uri.toString();
					if(uriString.charAt(uriString.length() - 1) != '/')
						uriString += "/";
					files.add(new DropboxFile(Uri.parse(uriString +
						Uri.encode(entry.getName()))));
				}
			} while(result.getHasMore());
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		return files;
	}


	@Override
	public Uri getUri()
	{
		return uri;
	}


	@Override
	public void setLastModified(long time) throws IOException
	{
		throw new IOException("Operation not supported.");
	}


	@Override
	public String getAbsolutePath()
	{
		// Returns the account's root URI, not this file's path.
		return "dbx://" + uri.getEncodedAuthority() + "/";
	}


	@Override
	public long length() throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		Metadata entry;
		try
		{
			entry = client.files().getMetadata(getPath());
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		if(!(entry instanceof FileMetadata))
			throw new IOException("No file metadata.");
		// Size in bytes as reported by Dropbox.
		return ((FileMetadata)entry).getSize();
	}


	@Override
	public String getMimeType()
	{
		return MimeTypes.getMimeType(PathUtils.getExtension(uri.toString()));
	}


	@Override
	public void createDirectory(String name) throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		String path = uri.getPath();
		// Joins with exactly one slash: "/Photos" plus "Trips" gives "/Photos/Trips", and the root
		// "/" plus "Trips" gives "/Trips".
		if(path.charAt(path.length() - 1) != '/')
			path += "/";
		try
		{
			client.files().createFolder(path + name);
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
	}


	public String getAuthority()
	{
		return uri.getAuthority();
	}


	public String getPath()
	{
		return uri.getPath();
	}


	/**
	 * Returns the media time taken, not the modification time, and null when the file has no media
	 * metadata.
	 */
	public Date getModified() throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		Metadata entry;
		try
		{
			entry = client.files().getMetadataBuilder(getPath())
				.withIncludeMediaInfo(Boolean.TRUE).start();
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		if(!(entry instanceof FileMetadata))
			throw new IOException("No file metadata.");
		MediaInfo mediaInfo = ((FileMetadata)entry).getMediaInfo();
		if(mediaInfo == null || !mediaInfo.isMetadata())
			return null;
		MediaMetadata metadata = mediaInfo.getMetadataValue();
		return metadata.getTimeTaken();
	}


	public InputStream openStreamAt(long offset) throws IOException
	{
		DbxClientV2 client = ClientCache.getClient(getAuthority());
		DbxDownloader<FileMetadata> download;
		try
		{
			// range(offset) requests the bytes from offset to the end of the file, so reading
			// resumes mid-file without fetching the start.
			download = client.files().downloadBuilder(getPath())
				.range(offset).start();
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
		return download.getInputStream();
	}
}
