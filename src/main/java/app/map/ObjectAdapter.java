package app.map;

import android.graphics.Bitmap;
import android.net.Uri;

import app.database.ObjectDatabase;
import app.database.cursor.CursorHolder;
import app.database.cursor.MediaCursor;
import app.image.ImageSource;
import cluster.ClusterItem;

/**
 * The gallery's ImageSource over the rows of a media cursor: the object's URI, its media type and
 * its stored preview as the placeholder. The gallery reads it from its loader threads, so every
 * access holds the cursor through the CursorHolder.
 */
public class ObjectAdapter implements ImageSource {
	private final CursorHolder cursorHolder;
	private final ObjectDatabase database;

	public ObjectAdapter(final CursorHolder cursorHolder, final ObjectDatabase database) {
		this.cursorHolder = cursorHolder;
		this.database = database;
	}

	/**
	 * The preview the index keeps for the row, or null while it is not rendered yet.
	 */
	@Override
	public Bitmap getBitmap(final int index) {
		final ClusterItem reference = getReference(index);
		return reference == null ? null : database.getPreview(reference);
	}

	@Override
	public int getCount() {
		final MediaCursor cursor = cursorHolder.acquireCursor();
		try {
			return cursor.getCount();
		} finally {
			cursorHolder.releaseCursor();
		}
	}

	/**
	 * 1 for a photo, 2 for a video, 0 for any other row (the codes of UriImageSource).
	 */
	@Override
	public Integer getMediaType(final int index) {
		final MediaCursor cursor = cursorHolder.acquireCursor();
		try {
			if (!cursor.moveToPosition(index)) {
				return 0;
			}
			final Short type = cursor.getDescriptionType();
			if (type == null) {
				return 0;
			}
			return type == 3 ? 1 : type == 5 ? 2 : 0;
		} finally {
			cursorHolder.releaseCursor();
		}
	}

	/**
	 * The object's data URI (read from the index, the rows do not carry it), or null for a row
	 * without data.
	 */
	@Override
	public Uri getUri(final int index) {
		final ClusterItem reference = getReference(index);
		if (reference == null) {
			return null;
		}
		final MediaCursor data = database.queryData(reference);
		try {
			return data.moveToFirst() && data.getData() != null ? Uri.parse(new String(data.getData())) : null;
		} finally {
			data.close();
		}
	}

	/**
	 * The key of the row at index, or null outside the rows.
	 */
	public ClusterItem getReference(final int index) {
		final MediaCursor cursor = cursorHolder.acquireCursor();
		try {
			return cursor.moveToPosition(index) ? cursor.getNodeObjectKey() : null;
		} finally {
			cursorHolder.releaseCursor();
		}
	}
}
