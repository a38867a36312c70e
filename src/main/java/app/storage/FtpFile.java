/*
 * Maps FileHandle operations onto an FTP server through Apache Commons Net. Calls that talk to the
 * server borrow an FTPClient from FtpConnections for this URI and release it in a finally block,
 * so it is released even when the server call throws. Timestamp, size and existence come from
 * listing the file's own path and expecting exactly one entry. Reads go through FtpInputStream,
 * which is given the context and URI.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ftp.FtpConnections;
import ftp.FtpInputStream;
import app.util.PathUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP filesystem layer.
 */
public class FtpFile implements FileHandle
{
	private final Context context;
	/**
	 * Its path is the remote path, and its encoded authority is reused when parent, child and
	 * renamed URIs are built.
	 */
	private final Uri uri;


	/**
	 * Creates an FTP file handler.
	 * @param context application context
	 * @param uri FTP URI of the file
	 */
	public FtpFile(Context context, Uri uri)
	{
		this.context = context;
		this.uri = uri;
	}


	@Override
	public FileEntry getInfo() throws IOException
	{
		// Reading the info is left to FileInfoReader, which is given this handle.
		return FileInfoReader.readInfo(this);
	}


	@Override
	public long getLastModified() throws IOException
	{
		FTPClient client = FtpConnections.open(context, uri);
		FTPFile[] files;
		try
		{
			files = client.listFiles(uri.getPath());
		}
		finally
		{
			FtpConnections.release(uri);
		}
		// Listing a file path should yield one entry; no entry or several entries end in an
		// IOException.
		if(files == null || files.length != 1)
			throw new IOException("Error getting timestamp.");
		return files[0].getTimestamp().getTimeInMillis();
	}


	@Override
	public InputStream openInputStream() throws IOException
	{
		return new FtpInputStream(context, uri);
	}


	@Override
	public List getParentFiles()
	{
		List files = new ArrayList();
		// Works on the encoded path so that escapes stay intact in the parent URI: "/pub/docs/"
		// becomes "/pub/docs" and then "/pub".
		String path = uri.getEncodedPath();
		if(path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int index = path.lastIndexOf('/');
		if(index != -1)
		{
			path = path.substring(0, index);
			Uri parentUri = new Uri.Builder().scheme("ftp").
				encodedAuthority(uri.getEncodedAuthority()).encodedPath(path)
				.build();
			files.add(new FtpFile(context, parentUri));
		}
		return files;
	}


	@Override
	public void delete()
	{
		// Errors from opening the connection and from the delete are both absorbed, so a delete
		// never reports failure. Once the connection is open, release still runs.
		try
		{
			FTPClient client = FtpConnections.open(context, uri);
			try
			{
				client.deleteFile(uri.getPath());
			}
			catch(IOException e) {}
			finally
			{
				FtpConnections.release(uri);
			}
		}
		catch(IOException e) {}
	}


	@Override
	public void copyFrom(File file) throws IOException
	{
		FTPClient client = FtpConnections.open(context, uri);
		InputStream input;
		try
		{
			input = new BufferedInputStream(new FileInputStream(file));
		}
		catch(FileNotFoundException e)
		{
			// The connection is released here because the later finally block is never reached
			// when the local file cannot be opened.
			FtpConnections.release(uri);
			throw e;
		}
		try
		{
			client.storeFile(uri.getPath(), input);
		}
		finally
		{
			// The connection is released before the local stream is closed, on success and on
			// failure alike.
			FtpConnections.release(uri);
			input.close();
		}
	}


	@Override
	public boolean exists() throws IOException
	{
		FTPClient client = FtpConnections.open(context, uri);
		FTPFile[] files;
		try
		{
			files = client.listFiles(uri.getPath());
		}
		finally
		{
			FtpConnections.release(uri);
		}
		// Counts as existing only when the listing has exactly one entry.
		return files != null && files.length == 1;
	}


	@Override
	public ParcelFileDescriptor openFileDescriptor() throws IOException
	{
		throw new IOException("File descriptor not supported.");
	}


	@Override
	public void writeFrom(InputStream input) throws IOException
	{
		FTPClient client = FtpConnections.open(context, uri);
		try
		{
			// The input stream is not closed here; the caller owns it.
			client.storeFile(uri.getPath(), input);
		}
		finally
		{
			FtpConnections.release(uri);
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
		FTPClient client = FtpConnections.open(context, uri);
		String path = uri.getPath();
		// The trailing slash is trimmed so that the last name, not an empty segment, is replaced.
		if(path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String newPath = PathUtils.replaceLastSegment(path, name);
		boolean success;
		try
		{
			success = client.rename(path, newPath);
		}
		finally
		{
			FtpConnections.release(uri);
		}
		// FTPClient.rename reports failure by returning false, which is turned into an
		// IOException.
		if(!success)
			throw new IOException("Error renaming file.");
		// path() re-encodes the decoded newPath, so the returned URI is escaped again.
		return new Uri.Builder().scheme(uri.getScheme())
			.encodedAuthority(uri.getEncodedAuthority()).path(newPath)
			.build();
	}


	@Override
	public List listFiles() throws IOException
	{
		List files = new ArrayList();
		FTPClient client = FtpConnections.open(context, uri);
		FTPFile[] ftpFiles = null;
		try
		{
			// If the server refuses to change into the directory, ftpFiles stays null and an empty
			// list is returned.
			if(client.changeWorkingDirectory(uri.getPath()))
				ftpFiles = client.listFiles();
		}
		finally
		{
			FtpConnections.release(uri);
		}
		if(ftpFiles == null)
			return files;
		for(int i = 0, count = ftpFiles.length; i < count; i++)
		{
			FTPFile file = ftpFiles[i];
			// Only subdirectories are kept, and null entries in the listing are skipped.
			if(file == null || !file.isDirectory())
				continue;
			// appendPath encodes the child name and adds it after the current encoded path with
			// one separator.
			Uri fileUri = new Uri.Builder().scheme("ftp")
				.encodedAuthority(uri.getEncodedAuthority())
				.encodedPath(uri.getEncodedPath()).appendPath(file.getName())
				.build();
			files.add(new FtpFile(context, fileUri));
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
		// Returns the server's root URI, not this file's path.
		return "ftp://" + uri.getEncodedAuthority() + "/";
	}


	@Override
	public long length() throws IOException
	{
		FTPClient client = FtpConnections.open(context, uri);
		FTPFile[] files;
		try
		{
			files = client.listFiles(uri.getPath());
		}
		finally
		{
			FtpConnections.release(uri);
		}
		if(files == null || files.length != 1)
			throw new IOException("Error getting file length.");
		return files[0].getSize();
	}


	@Override
	public String getMimeType()
	{
		return MimeTypes.getMimeType(PathUtils.getExtension(uri.toString()));
	}


	@Override
	public void createDirectory(String name) throws IOException
	{
		FTPClient client = FtpConnections.open(context, uri);
		String path = uri.getPath();
		// Joins with exactly one slash, so "/pub" plus "new" gives "/pub/new".
		if(path.endsWith("/"))
			path += name;
		else
			path += ("/" + name);
		try
		{
			client.makeDirectory(path);
		}
		finally
		{
			FtpConnections.release(uri);
		}
	}


	/**
	 * Returns an input stream for this file at a specified offset.
	 * @param offset offset within file to start
	 * @return input stream at offset
	 * @throws IOException on I/O error
	 */
	public InputStream openStreamAt(long offset)
		throws IOException
	{
		return new FtpInputStream(context, uri, offset);
	}
}
