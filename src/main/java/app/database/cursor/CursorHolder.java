/*
 * Guards one MediaCursor with a ReentrantLock so that replacing, closing and reading it happen one
 * at a time. acquireCursor leaves the lock held, so each acquire needs a matching releaseCursor on
 * the same thread.
 */
package app.database.cursor;

import java.util.concurrent.locks.ReentrantLock;

public class CursorHolder
{
	private final ReentrantLock lock = new ReentrantLock();
	
	private MediaCursor cursor;
	
	public CursorHolder(MediaCursor mCursor)
	{
		this.cursor = mCursor;
	}
	
	public void replaceCursor(MediaCursor newCursor)
	{
		lock.lock();
		
		// Passing the current instance keeps it open instead of closing it.
		if (newCursor != cursor)
		{
			cursor.close();
			cursor = newCursor;
		}
		
		lock.unlock();
	}
	
	public void closeCursor()
	{
		lock.lock();
		cursor.close();
		lock.unlock();
	}
	
	// Keeps the lock held; the caller must call releaseCursor() when done
	public MediaCursor acquireCursor()
	{
		lock.lock();
		return cursor;
	}
	
	public void releaseCursor()
	{
		lock.unlock();
	}
}
