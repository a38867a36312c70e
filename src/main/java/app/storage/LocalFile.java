/*
 * Implements FileHandle for a file on the device, keeping both its URI and a java.io.File made
 * from the URI path. Streams and file descriptors are opened through the ContentResolver using the
 * URI. Existence, size, timestamps, listing, renaming and directory creation go through the File.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.PathUtils;
import streams.StreamBytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File on the local file system.
 */
public class LocalFile implements FileHandle
{
	private final Context context;
	/**
	 * Built once from uri.getPath(), so it names the same file as the URI only when that path is a
	 * filesystem path, as with file URIs.
	 */
	private final File file;
	private final Uri uri;


	/**
	 * Creates a local file handler.
	 * @param context application context
	 * @param uri Uri
	 */
	public LocalFile(Context context, Uri uri)
	{
		this.context = context;
		this.uri = uri;
		file = new File(uri.getPath());
	}


	@Override
	public FileEntry getInfo() throws IOException
	{
		return FileInfoReader.readInfo(this);
	}


	@Override
	public long getLastModified()
	{
		return file.lastModified();
	}


	@Override
	public InputStream openInputStream() throws FileNotFoundException
	{
		return context.getContentResolver().openInputStream(uri);
	}


	@Override
	public List<FileHandle> getParentFiles()
	{
		File parentFile = file.getParentFile();
		// At the filesystem root this returns null rather than an empty list.
		if(parentFile == null)
			return null;
		List<FileHandle> parentFiles = new ArrayList<FileHandle>(1);
		parentFiles.add(new LocalFile(context, Uri.fromFile(parentFile)));
		return parentFiles;
	}


	@Override
	public void delete()
	{
		file.delete();
	}


	@Override
	public void copyFrom(File source) throws IOException
	{
		InputStream input = new FileInputStream(source);
		OutputStream output = null;
		try
		{
			output = context.getContentResolver()
				.openOutputStream(uri);
		}
		finally
		{
			// output is still null here only if openOutputStream threw or returned null, and then
			// input is closed. Otherwise both streams go on to StreamBytes.copy.
			if(output == null)
				input.close();
		}
		StreamBytes.copy(input, output, true);
	}


	@Override
	public boolean exists()
	{
		return file.exists();
	}


	@Override
	public ParcelFileDescriptor openFileDescriptor()
		throws FileNotFoundException
	{
		// Opened read-only.
		return context.getContentResolver()
			.openFileDescriptor(uri, "r");
	}


	@Override
	public void writeFrom(InputStream input) throws IOException
	{
		OutputStream output = context.getContentResolver()
			.openOutputStream(uri);
		try
		{
			// Only output is closed here; input stays with the caller.
			StreamBytes.copy(input, output, false);
		}
		finally
		{
			output.close();
		}
	}


	@Override
	public String getName()
	{
		return file.getName();
	}


	@Override
	public Uri rename(String name) throws IOException
	{
		// The new name is placed in the same parent directory. File.renameTo returns false on
		// failure, which is turned into an IOException.
		File dstFile = new File(file.getParent(), name);
		if(!file.renameTo(dstFile))
			throw new IOException("Rename failed.");
		return Uri.fromFile(dstFile);
	}


	@Override
	public List<FileHandle> listFiles()
	{
		File[] listFiles = file.listFiles();
		// File.listFiles gives null when the path is not a directory or cannot be read, and that
		// null is passed on.
		if(listFiles == null)
			return null;
		List<FileHandle> childFiles = new ArrayList<FileHandle>();
		for(File childFile : listFiles)
		{
			// Only subdirectories are returned.
			if(!childFile.isDirectory())
				continue;
			childFiles.add(new LocalFile(context, Uri.fromFile(childFile)));
		}
		return childFiles;
	}


	@Override
	public Uri getUri()
	{
		return uri;
	}


	@Override
	public void setLastModified(long time)
	{
		file.setLastModified(time);
	}


	@Override
	public String getAbsolutePath()
	{
		// Local files have no root URI string, so this returns null.
		return null;
	}


	@Override
	public long length()
	{
		return file.length();
	}


	@Override
	public String getMimeType()
	{
		return MimeTypes.getMimeType(PathUtils.getExtension(uri.toString()));
	}


	@Override
	public void createDirectory(String name)
	{
		// mkdir creates a single level, so this directory must already exist. Its boolean result
		// is not checked, so a failure goes unreported.
		new File(file, name).mkdir();
	}
}
