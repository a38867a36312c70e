/*
 * Holds a cache entry of six fields, keyed by its title, and converts it to and from a binary
 * stream. The stream constructor reads title, priority byte, payload, description, category and
 * summary in that order. writeTo writes them in the same order, so the two must change together
 * for stored bytes to read back. toBytes wraps writeTo in an in-memory buffer, and equals and
 * hashCode both cover all six fields.
 */
package app.entry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import app.util.Charsets;
import app.data.BinaryValue;
import app.cache.CacheEntry;

public class ContentDescription
		implements CacheEntry, Serializable {
	// Entry title
	private String title;
	// Entry priority
	private byte priority;
	// Entry payload
	private BinaryValue payload;
	// Entry description
	private String description;
	// Entry category
	private String category;
	private String summary;

	public ContentDescription(DataInputStream in)
			throws IOException {
		// Each string read is then passed through Charsets.limit with its own bound: 50 for title
		// and category, 254 for description and 300 for summary.
		title = Charsets.readString(in);
		title = Charsets.limit(title, 50);
		// Priority is read as one signed byte, and writeTo writes it back with writeByte.
		priority = in.readByte();
		payload = BinaryValue.read(in);
		description = Charsets.readString(in);
		description = Charsets.limit(description, 254);
		category = Charsets.readString(in);
		category = Charsets.limit(category, 50);
		summary = Charsets.readString(in);
		summary = Charsets.limit(summary, 300);
	}

	@Override
	public byte[] toBytes() {
		// Closing the DataOutputStream flushes it before the buffer is copied. An IOException from
		// writeTo or close is ignored, and whatever bytes reached the buffer are returned.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			writeTo(out);
		} catch (IOException e) {}
		try {
			out.close();
		} catch (IOException e) {}
		return bout.toByteArray();
	}

	@Override
	public String getKey() {
		return title;
	}

	@Override
	public short getType() {
		// Type code 1; the other entry classes here return 2 to 5.
		return 1;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		Charsets.writeString(out, title);
		out.writeByte(priority);
		BinaryValue.write(out, payload);
		Charsets.writeString(out, description);
		Charsets.writeString(out, category);
		Charsets.writeString(out, summary);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContentDescription other = (ContentDescription) obj;
		if (summary == null) {
			if (other.summary != null)
				return false;
		}
		else if (!summary.equals(other.summary))
			return false;
		if (payload == null) {
			if (other.payload != null)
				return false;
		}
		else if (!payload.equals(other.payload))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		}
		else if (!description.equals(other.description))
			return false;
		if (priority != other.priority)
			return false;
		if (category == null) {
			if (other.category != null)
				return false;
		}
		else if (!category.equals(other.category))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		}
		else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((summary == null) ? 0 : summary.hashCode());
		result = prime * result + ((payload == null) ? 0 : payload.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		// Priority enters the hash as its int value, so a byte of -1 adds -1 rather than 255.
		result = prime * result + priority;
		result = prime * result + ((category == null) ? 0 : category.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}
}
