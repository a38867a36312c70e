/*
 * Persists place details per GeoPoint2 in an app-private file and serves them from memory. The
 * singleton starts a background thread that reads the whole file into entries and then opens
 * loadedLatch. store and lookup wait at most one second for that, and if loading is still running,
 * store drops its entry and lookup answers null. A new address is appended to the file, while
 * replacing an address rewrites the file from the map, both under writeLock.
 */
package stays;

import android.content.Context;

import geo.GeoPoint2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AddressCache {

	/**
	 * One cached record: its binary form is the point's own serialization followed by five
	 * nullable strings, in an order that the reading constructor and write must keep in step.
	 */
	static class AddressEntry {

		final GeoPoint2 address;
		final String name;
		final String city;
		final String region;
		final String country;
		final String postcode;

		public AddressEntry(DataInputStream inputStream) throws IOException {
			this.address = new GeoPoint2(inputStream);
			this.name = readString(inputStream);
			this.city = readString(inputStream);
			this.region = readString(inputStream);
			this.country = readString(inputStream);
			this.postcode = readString(inputStream);
		}

		public AddressEntry(GeoPoint2 address, String name, String city, String region,
		                    String country, String postcode) {
			this.address = address;
			this.name = name;
			this.city = city;
			this.region = region;
			this.country = country;
			this.postcode = postcode;
		}

		public void write(DataOutputStream outputStream) throws IOException {
			address.write(outputStream);
			writeString(outputStream, name);
			writeString(outputStream, city);
			writeString(outputStream, region);
			writeString(outputStream, country);
			writeString(outputStream, postcode);
		}

	}

	private static volatile AddressCache instance;
	/**
	 * Keyed by the entry's point, so a later record for the same point replaces an earlier one,
	 * both on load and on store.
	 */
	private final Map entries = new ConcurrentHashMap();
	private final File file;
	/**
	 * Used only as a monitor; its value is never read.
	 */
	private final AtomicInteger writeLock = new AtomicInteger();
	private final CountDownLatch loadedLatch = new CountDownLatch(1);

	public static void runLoad(AddressCache cache) {
		cache.loadEntries();
	}

	static String readString(DataInputStream inputStream) throws IOException {
		return readNullableString(inputStream);
	}

	static void writeString(DataOutputStream outputStream, String value) throws IOException {
		writeNullableString(outputStream, value);
	}

	private void appendEntry(AddressEntry entry) throws IOException {
		try (DataOutputStream outputStream = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(file, true)))) {
			entry.write(outputStream);
		}
	}

	private AddressCache(Context context) {
		File cacheDir = context.getDir("address", Context.MODE_PRIVATE);
		this.file = new File(cacheDir, "address.v1");
		startLoading();
	}

	public static AddressCache getInstance(Context context) {
		if (instance == null) {
			synchronized (AddressCache.class) {
				if (instance == null) {
					// The application context is kept so the singleton holds no activity, and the
					// volatile field makes the double-checked creation publish a fully built
					// cache.
					instance = new AddressCache(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private void startLoading() {
		Thread thread = new Thread(new CacheLoadTask(this));
		thread.start();
	}

	private void loadEntries() {
		// entries are read until the end of the file (or a missing file) raises an IOException
		try (DataInputStream inputStream = new DataInputStream(
				new BufferedInputStream(new FileInputStream(file)))) {
			// A truncated last record also ends the loop, and the records read before it stay in
			// the map.
			while (true) {
				AddressEntry entry = new AddressEntry(inputStream);
				entries.put(entry.address, entry);
			}
		} catch (IOException ignore) {
		}
		// Opened after any IOException outcome, so waiting callers go on, possibly with an empty
		// cache.
		loadedLatch.countDown();
	}

	// a leading zero byte marks a null string
	private static String readNullableString(DataInputStream inputStream) throws IOException {
		boolean exists = inputStream.readByte() != (byte) 0;
		return exists ? inputStream.readUTF() : null;
	}

	private void rewriteFile(List entries) throws IOException {
		try (DataOutputStream outputStream = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(file, false)))) {
			for (Object o : entries) {
				AddressEntry entry = (AddressEntry) o;
				entry.write(outputStream);
			}
		}
	}

	private static void writeNullableString(DataOutputStream outputStream, String value)
			throws IOException {
		if (value == null) {
			// writeUTF stores a length-prefixed modified UTF-8 form and throws for a string over
			// 65535 encoded bytes.
			outputStream.writeByte(0);
		} else {
			outputStream.writeByte(1);
			outputStream.writeUTF(value);
		}
	}

	public void store(final AddressEntry entry) throws IOException, InterruptedException {
		boolean ready = loadedLatch.await(1, TimeUnit.SECONDS);
		if (!ready) return;
		synchronized (writeLock) {
			AddressEntry oldEntry = (AddressEntry) entries.put(entry.address, entry);
			if (oldEntry == null) {
				// A new point needs only one more record at the end, while a replaced point
				// rewrites every entry so the file keeps a single record per point.
				appendEntry(entry);
			} else {
				rewriteFile(new ArrayList(entries.values()));
			}
		}
	}

	public AddressEntry lookup(final GeoPoint2 address) throws InterruptedException {
		boolean ready = loadedLatch.await(1, TimeUnit.SECONDS);
		if (!ready) return null;
		return (AddressEntry) entries.get(address);
	}

}
