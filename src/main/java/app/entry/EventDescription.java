/*
 * Holds a keyed, dated text entry and reads or writes it as the key string, the date as an
 * eight-byte millisecond count, then the value string. writeTo must keep the constructor's order,
 * and toBytes flushes the stream into a buffer, ignoring any IOException.
 */
package app.entry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import app.util.Charsets;
import app.cache.CacheEntry;

public class EventDescription implements CacheEntry {
	// Entry key
	private final String key;
	// Event date
	private final Date date;
	// Event description
	private final String value;

	public EventDescription(DataInputStream in)
			throws IOException {
		key = Charsets.readString(in);
		// No presence flag comes before the date, so eight bytes are always read here.
		date = new Date(in.readLong());
		value = Charsets.readString(in);
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			writeTo(out);
			out.flush();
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
		return 2;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		Charsets.writeString(out, key);
		out.writeLong(date.getTime());
		Charsets.writeString(out, value);
	}
}
