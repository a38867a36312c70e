/*
 * Wraps an Android cursor over folder rows and decodes their columns. It reads folder_name as a
 * string and parent_folders, files and sub_folders as blobs. Each blob getter assumes its own
 * encoding: ListSerializer lists, Java-serialized sets, or a count-prefixed key list. Each caller
 * must pick the getter that matches how the column was written. A SQL NULL column gives null, or
 * false for the has* checks.
 */
package app.database.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

import app.database.ListSerializer;

import keys.ByteKey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FolderCursor extends CursorWrapper
{
	/**
	 * The same cursor is also handed to CursorWrapper, so the getters read the wrapped row
	 * directly.
	 */
	protected final Cursor cursor;
	
	public FolderCursor(Cursor cursor)
	{
		super(cursor);
		this.cursor = cursor;
	}
	
	public String getFolderName()
	{
		int col = cursor.getColumnIndex("folder_name");
		
		if (cursor.isNull(col))
			return null;
		return cursor.getString(col);
	}
	
	public List getParentFolders()
	{
		int col = cursor.getColumnIndex("parent_folders");
		
		if (cursor.isNull(col))
			return null;
		
		// The blob decoding is left entirely to ListSerializer.readList.
		return ListSerializer.readList(cursor.getBlob(col));
	}
	
	@SuppressWarnings("unchecked")
	public Set<ByteKey> getParentFolderSet()
	{
		int col = cursor.getColumnIndex("parent_folders");
		if (cursor.isNull(col))
			return null;
		
		// Any decode failure returns null, the same result as a NULL column, so callers cannot
		// tell the two apart.
		try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			return (Set<ByteKey>) is.readObject();
		} catch (ClassNotFoundException | IOException e)
		{
			return null;
		}
	}
	
	public List getFiles()
	{
		int col = cursor.getColumnIndex("files");
		
		if (cursor.isNull(col))
			return null;
		
		return ListSerializer.readList(cursor.getBlob(col));
	}
	
	/**
	 * The layout is a 4-byte big-endian entry count, then for each entry a 2-byte length and that
	 * many bytes. For example, 00000002 0003 AABBCC 0001 DD decodes to two keys of 3 and 1 bytes.
	 */
	public List<ByteKey> getFileEntries()
	{
		int col = cursor.getColumnIndex("files");
		
		if (cursor.isNull(col))
			return null;
		
		// On a read error the entries read so far are returned
		List<ByteKey> list = null;
		// If even the count cannot be read, list stays null rather than empty.
		try (DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			int len = dataInput.readInt();
			list = new ArrayList<>(len);
			
			for (int i = 0; i < len; i++)
			{
				// The length is a signed 16-bit value, so one entry holds at most 32767 bytes.
				int itemLen = dataInput.readShort();
				byte[] b = new byte[itemLen];
				dataInput.readFully(b);
				list.add(new ByteKey(b));
			}
		} catch (IOException ignore)
		{
		}
		return list;
	}
	
	public boolean hasSubFolders()
	{
		int col = cursor.getColumnIndex("sub_folders");
		if (cursor.isNull(col))
			return false;
		
		// Only the leading count is read, so a list with one or more entries gives true. A blob
		// shorter than 4 bytes gives false.
		try (DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			return dataInput.readInt() > 0;
		} catch (IOException ignore)
		{
		}
		return false;
	}
	
	public boolean hasFiles()
	{
		int col = cursor.getColumnIndex("files");
		if (cursor.isNull(col))
			return false;
		
		// Reads just the count prefix, as hasSubFolders does, without decoding any entries.
		try (DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			return dataInput.readInt() > 0;
		} catch (IOException ignore)
		{
		}
		return false;
	}
	
	public List<ByteKey> getSubFolderEntries()
	{
		int col = cursor.getColumnIndex("sub_folders");
		
		if (cursor.isNull(col))
			return null;
		
		// On a read error the entries read so far are returned
		List<ByteKey> list = null;
		// Same count-then-length-prefixed layout as getFileEntries.
		try (DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			int len = dataInput.readInt();
			list = new ArrayList<>(len);
			
			for (int i = 0; i < len; i++)
			{
				int itemLen = dataInput.readShort();
				byte[] b = new byte[itemLen];
				dataInput.readFully(b);
				list.add(new ByteKey(b));
			}
		} catch (IOException ignore)
		{
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public Set<ByteKey> getSubFolderSet()
	{
		int col = cursor.getColumnIndex("sub_folders");
		if (cursor.isNull(col))
			return null;
		
		try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			// The cast is unchecked, so an element of the wrong type only fails later, when it is
			// used as a ByteKey.
			return (Set<ByteKey>) is.readObject();
		} catch (ClassNotFoundException | IOException e)
		{
			return null;
		}
	}
	
	public List<ByteKey> getParentFolderEntries()
	{
		int col = cursor.getColumnIndex("parent_folders");
		
		if (cursor.isNull(col))
			return null;
		
		// On a read error the entries read so far are returned
		List<ByteKey> list = null;
		// Same layout as getFileEntries, applied to the parent_folders blob.
		try (DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			int len = dataInput.readInt();
			list = new ArrayList<>(len);
			
			for (int i = 0; i < len; i++)
			{
				int itemLen = dataInput.readShort();
				byte[] b = new byte[itemLen];
				dataInput.readFully(b);
				list.add(new ByteKey(b));
			}
		} catch (IOException ignore)
		{
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public Set<Integer> getFileSet()
	{
		int col = cursor.getColumnIndex("files");
		if (cursor.isNull(col))
			return null;
		
		// This reads the files column as a serialized set of Integer, not of ByteKey as the other
		// file getters return.
		try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(col))))
		{
			return (Set<Integer>) is.readObject();
		} catch (ClassNotFoundException | IOException e)
		{
			return null;
		}
	}
}
