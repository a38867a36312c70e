package app.entry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import app.util.Charsets;
import app.cache.CacheEntry;

/**
 * Cache entry of type 4 stored as two strings, key then value. The stream constructor and writeTo
 * must keep that order.
 */
public class PlaceDescription implements CacheEntry {
	// Entry key
	String key;
	// Place description
	String value;

	public PlaceDescription(DataInputStream in)
			throws IOException {
		key = Charsets.readString(in);
		value = Charsets.readString(in);
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			writeTo(out);
			// Flushed so every byte is in bout before the array is copied.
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
		return 4;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		Charsets.writeString(out, key);
		Charsets.writeString(out, value);
	}
}
