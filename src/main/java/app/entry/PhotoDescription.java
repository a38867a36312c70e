/*
 * Holds a keyed photo date with zoned and enabled flags and reads or writes it in several binary
 * layouts. writeTo and the stream constructor share the full layout: a date-present flag, the date
 * as a millisecond long when present, zoned, enabled, then the key. The static readers and the
 * private writers handle shorter layouts that drop enabled, put the key first, or drop the key.
 * getDate passes zoned dates through ZonedDateConverter, and equals and hashCode use all four
 * fields.
 */
package app.entry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import app.util.Charsets;
import app.cache.CacheEntry;

public class PhotoDescription
		implements CacheEntry {
	private String key;
	private Date date;
	private boolean zoned;
	private boolean enabled;

	/**
	 * The key is passed through Charsets.limit with a bound of 500; date, which may be null, and
	 * both flags are stored as given.
	 */
	public PhotoDescription(String key, Date date, boolean zoned, boolean enabled) {
		this.key = Charsets.limit(key, 500);
		this.date = date;
		this.zoned = zoned;
		this.enabled = enabled;
	}

	/**
	 * Reads the key, the date flag and the optional date, with no zoned flag in the stream, so the
	 * result is always zoned and not enabled.
	 */
	public static PhotoDescription readTimed(DataInputStream in)
			throws IOException {
		String key = Charsets.limit(Charsets.readString(in), 500);
		Date date = null;
		if (in.readBoolean())
			date = new Date(in.readLong());

		return new PhotoDescription(key, date, true, false);
	}

	/**
	 * Reads the layout that toBytesKeyFirst writes: key, date flag, optional date, zoned flag;
	 * enabled is set to false.
	 */
	public static PhotoDescription readFlagged(DataInputStream in)
			throws IOException {
		String key = Charsets.limit(Charsets.readString(in), 500);
		Date date = null;
		if (in.readBoolean())
			date = new Date(in.readLong());
		boolean zoned = in.readBoolean();
		return new PhotoDescription(key, date, zoned, false);
	}

	/**
	 * Reads the layout that toBytesKeyLast writes: date flag, optional date, zoned flag, key;
	 * enabled is set to false.
	 */
	public static PhotoDescription readFlaggedKeyLast(DataInputStream in)
			throws IOException {
		Date date = null;
		if (in.readBoolean())
			date = new Date(in.readLong());
		boolean zoned = in.readBoolean();
		String key = Charsets.limit(Charsets.readString(in), 500);
		return new PhotoDescription(key, date, zoned, false);
	}

	/**
	 * Reads the writeTo layout up to the enabled flag and stops before the key, so the key is set
	 * to the empty string, and for writeTo bytes the key's bytes stay unread.
	 */
	public static PhotoDescription readEnabled(DataInputStream in)
			throws IOException {
		Date date = null;
		if (in.readBoolean())
			date = new Date(in.readLong());
		boolean zoned = in.readBoolean();
		boolean enabled = in.readBoolean();
		return new PhotoDescription("", date, zoned, enabled);
	}

	public PhotoDescription(DataInputStream in) throws IOException {

		// A false flag means no long follows, so the bytes before the key total 1 + 8 + 1 + 1 = 11
		// with a date and 3 without one.
		boolean hasDate = in.readBoolean();
		if (hasDate)
			date = new Date(in.readLong());
		else
			date = null;
		zoned = in.readBoolean();
		enabled = in.readBoolean();

		key = Charsets.readString(in);
		key = Charsets.limit(key, 500);
	}

	/**
	 * Writes no enabled flag, so reading this back through readFlagged gives enabled false.
	 */
	private void writeKeyFirst(DataOutputStream out) throws IOException {
		Charsets.writeString(out, key);
		if (date != null) {
			out.writeBoolean(true);
			out.writeLong(date.getTime());
		}
		else
			out.writeBoolean(false);
		out.writeBoolean(zoned);
	}

	private void writeKeyLast(DataOutputStream out) throws IOException {
		if (date != null) {
			out.writeBoolean(true);
			out.writeLong(date.getTime());
		}
		else
			out.writeBoolean(false);
		out.writeBoolean(zoned);
		Charsets.writeString(out, key);
	}

	@Override
	public byte[] toBytes() {
		// Closing flushes the data stream into the buffer; an IOException is ignored and the bytes
		// already buffered are returned.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			writeTo(out);
		} catch (IOException e) {
		}
		try {
			out.close();
		} catch (IOException e) {
		}
		return bout.toByteArray();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public short getType() {
		return 3;
	}

	public byte[] toBytesKeyFirst() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			writeKeyFirst(out);
		} catch (IOException e) {
		}
		try {
			out.close();
		} catch (IOException e) {
		}
		return bout.toByteArray();
	}

	public byte[] toBytesKeyLast() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			writeKeyLast(out);
		} catch (IOException e) {
		}
		try {
			out.close();
		} catch (IOException e) {
		}
		return bout.toByteArray();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PhotoDescription other = (PhotoDescription) obj;
		if (zoned != other.zoned)
			return false;
		if (enabled != other.enabled)
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		}
		else if (!key.equals(other.key))
			return false;
		if (date == null) {
			if (other.date != null)
				return false;
		}
		else if (!date.equals(other.date))
			return false;
		return true;
	}

	/**
	 * A zoned date is read in outputZone by ZonedDateConverter, which returns a new Date. An
	 * unzoned date is returned as the stored object itself.
	 */
	public Date getDate(TimeZone outputZone) {
		if (date == null)
			return null;
		else if (zoned)
			return ZonedDateConverter.convertToZone(date, outputZone);
		else
			return date;
	}

	public Date getStoredDate() {
		return date;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + (zoned ? 1 : 0);
		result = prime * result + (enabled ? 1 : 0);
		return result;
	}

	public boolean isZoned() {
		return zoned;
	}

	/**
	 * equals and hashCode read these fields, so changing them while the object is in a hash-based
	 * collection leaves it under its old hash.
	 */
	public void setFields(Date date, boolean zoned, boolean enabled) {
		this.date = date;
		this.zoned = zoned;
		this.enabled = enabled;
	}

	/**
	 * Unlike the constructors, this stores the key without Charsets.limit.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		if (date != null) {
			out.writeBoolean(true);
			out.writeLong(date.getTime());
		}
		else
			out.writeBoolean(false);
		out.writeBoolean(zoned);
		out.writeBoolean(enabled);
		Charsets.writeString(out, key);
	}
}
