package storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Byte arrays kept as one file per key in a folder, at most maxBytes in all: the least recently
 * written entries go first. A different version number empties the folder. Not thread-safe: callers
 * synchronize on the cache.
 */
public class DiskCache {
	private static final String VERSION_FILE = ".version";
	private static final String TEMP_SUFFIX = ".tmp";
	/** Keys become file names, so only these characters are taken (no dot: the cache's own files have one). */
	private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]+");

	private final File root;
	private final long maxBytes;
	/** Entry sizes, oldest write first. */
	private final LinkedHashMap<String, Long> sizes = new LinkedHashMap<>();
	private long totalBytes = 0;

	public DiskCache(final File root, final int version, final long maxBytes) throws IOException {
		this.root = root;
		this.maxBytes = maxBytes;
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("Cannot create " + root);
		}
		final File versionFile = new File(root, VERSION_FILE);
		final String wanted = Integer.toString(version);
		String stored = null;
		if (versionFile.isFile()) {
			stored = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.US_ASCII).trim();
		}
		final File[] files = root.listFiles();
		if (files != null) {
			// oldest first, so the LRU order survives a restart
			Arrays.sort(files, Comparator.comparingLong(File::lastModified));
			for (final File file : files) {
				if (file.getName().equals(VERSION_FILE)) {
					continue;
				}
				if (!wanted.equals(stored) || !KEY.matcher(file.getName()).matches()) {
					// entries of another version and leftover temporary files
					file.delete();
				} else {
					sizes.put(file.getName(), file.length());
					totalBytes += file.length();
				}
			}
		}
		if (!wanted.equals(stored)) {
			Files.write(versionFile.toPath(), wanted.getBytes(StandardCharsets.US_ASCII));
		}
		trim();
	}

	private File fileFor(final String key) {
		if (!KEY.matcher(key).matches()) {
			throw new IllegalArgumentException("Bad cache key: " + key);
		}
		return new File(root, key);
	}

	/** Removes every entry. */
	public void clear() {
		for (final String key : sizes.keySet()) {
			new File(root, key).delete();
		}
		sizes.clear();
		totalBytes = 0;
	}

	public boolean containsKey(final String key) {
		return sizes.containsKey(key) && fileFor(key).isFile();
	}

	/** True when the entry is missing or was written more than maxAgeMillis ago. */
	public boolean isExpired(final String key, final long maxAgeMillis) {
		final File file = fileFor(key);
		if (!sizes.containsKey(key) || !file.isFile()) {
			return true;
		}
		return System.currentTimeMillis() - file.lastModified() > maxAgeMillis;
	}

	/** Writes the entry (through a temporary file, so a failed write leaves the old one), then trims the cache. */
	public void put(final String key, final byte[] data) throws IOException {
		final File file = fileFor(key);
		final File temp = new File(root, key + TEMP_SUFFIX);
		try (OutputStream out = new FileOutputStream(temp)) {
			out.write(data);
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Cannot write " + file);
		}
		final Long old = sizes.remove(key);
		if (old != null) {
			totalBytes -= old;
		}
		sizes.put(key, (long) data.length);
		totalBytes += data.length;
		trim();
	}

	public InputStream openStream(final String key) throws FileNotFoundException {
		return new FileInputStream(fileFor(key));
	}

	/** Drops the oldest entries until the total fits in maxBytes. */
	private void trim() {
		final Iterator<Map.Entry<String, Long>> it = sizes.entrySet().iterator();
		while (totalBytes > maxBytes && it.hasNext()) {
			final Map.Entry<String, Long> entry = it.next();
			new File(root, entry.getKey()).delete();
			totalBytes -= entry.getValue();
			it.remove();
		}
	}
}
