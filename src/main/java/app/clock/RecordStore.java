/*
 * Keeps TrackPoint records in binary day files named by UTC date plus ".phm" in the app's private
 * "logs" directory, appending new points and rewriting a file through a ".tmp" copy and rename
 * when records are removed or merged. Every file access takes a FileGuard read or write lock keyed
 * by the bare file name. Two derived caches, distances per DateRange and the LocationCluster list,
 * are loaded on background threads at construction, saved by coalescing background threads through
 * Java serialization, and cleared after any change to the records. Exports walk the day files in
 * name order, which is day order.
 */
package app.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.io.FileGuard;
import gpx.GpxWriter;
import app.kml.KmlWriter;
import time.DateRange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Save threads hold distanceSaves or clusterSaves before distanceCache or clusters, and no method
 * takes these monitors in the other order.
 */
public class RecordStore {

	/**
	 * Loads the saved distance cache from disk into memory.
	 */
	public static void loadDistances(final RecordStore store) {
		// Blocks the caller while a background save holds distanceSaves; a missing or unreadable
		// file leaves the cache as it is.
		store.readDistances();
	}

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built store.
	 */
	private static volatile RecordStore instance;
	/**
	 * Counts save requests so a burst collapses into one write; also the monitor that serializes
	 * reading and writing "distances.map".
	 */
	private final AtomicInteger distanceSaves = new AtomicInteger();
	/**
	 * Same role for the cluster list and "clusters.list".
	 */
	private final AtomicInteger clusterSaves = new AtomicInteger();
	private static List<LocationCluster> createList(String data) {
		return new ArrayList<LocationCluster>();
	}

	/**
	 * Returns a new, empty cluster list; the data is not parsed.
	 */
	public static List<LocationCluster> listFromString(String data) {
		return createList(data);
	}
	private final File directory;
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance synchronizes on
	 * it.
	 */
	private final SimpleDateFormat dateFormat;
	/**
	 * Records that could not be appended because their day file was locked; drained by
	 * retryPending and guarded by its own monitor.
	 */
	private final List<TrackPoint> pending = new LinkedList<TrackPoint>();
	/**
	 * Values may be null for ranges with no records, so lookups test containsKey rather than a
	 * null result.
	 */
	private final Map<DateRange, Double> distanceCache = new HashMap<DateRange, Double>();

	/**
	 * Guarded by its own monitor; nextBatch treats the last entry as provisional.
	 */
	private final List<LocationCluster> clusters = new ArrayList<LocationCluster>();
	/**
	 * Locks are per name, so a day file and its ".tmp" copy are locked separately.
	 */
	private final FileGuard fileGuard = new FileGuard();

	/**
	 * Rewrites one day file so it keeps a single record per timestamp, chosen with isBetter after
	 * exact duplicates are dropped by the HashSet. The day file's write lock is held from reading
	 * until the rename, and each failure path releases the locks it holds before rethrowing.
	 */
	private void compactFile(final File file) throws IOException {
		try {
			fileGuard.acquireWrite(file.getName());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		DataInputStream in = null;
		// A missing file is treated as empty; the rewrite below then leaves an empty file in its
		// place.
		try {
			in = new DataInputStream(
					new BufferedInputStream(new FileInputStream(file)));
		} catch (FileNotFoundException e) {
			// ignore
		}
		final Set<TrackPoint> records = new HashSet<TrackPoint>();
		if (in != null) {
			while (true) {
				final TrackPoint record;
				// EOFException marks a clean end of the file; any other IOException aborts the
				// compaction.
				try {
					record = new TrackPoint(in);
				} catch (EOFException e) {
					try {
						in.close();
					} catch (IOException e1) {
						// ignore
					}
					break;
				} catch (IOException e) {
					try {
						in.close();
					} catch (IOException e1) {
						// ignore
					}
					fileGuard.releaseWrite(file.getName());
					throw e;
				}
				records.add(record);
			}
		}
		final List<TrackPoint> allRecords = new ArrayList<TrackPoint>(records);
		records.clear();
		// The merge below only compares neighbours, so records with the same time must be adjacent
		// after this sort.
		allRecords.sort(new TimestampComparator());
		// records was just cleared, so this list starts empty.
		final List<TrackPoint> topRecords = new ArrayList<TrackPoint>(records);
		// Keeps a running best per timestamp and flushes it when the time changes; times 5
		// (accuracy 10), 5 (accuracy 4), 7 give 5 (accuracy 4), 7.
		TrackPoint best = null;
		for (final TrackPoint record : allRecords) {
			if (best != null) {
				if (record.getTime() != best.getTime()) {
					topRecords.add(best);
				} else {
					if (!isBetter(record, best)) {
						continue;
					}
				}
			}
			best = record;
		}
		// Flushes the final group, which the loop never emits.
		if (best != null) {
			topRecords.add(best);
		}
		final File file2 = new File(directory, file.getName() + ".tmp");
		try {
			fileGuard.acquireWrite(file2.getName());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		final DataOutputStream os;
		try {
			os = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(file2, false)));
		} catch (FileNotFoundException e) {
			fileGuard.releaseWrite(file2.getName());
			fileGuard.releaseWrite(file.getName());
			throw e;
		}
		for (final TrackPoint record : topRecords) {
			try {
				record.write(os);
			} catch (IOException e) {
				try {
					os.close();
				} catch (IOException e1) {
					// ignore
				}
				// The partial copy is removed and the original day file is left untouched.
				file2.delete();
				fileGuard.releaseWrite(file2.getName());
				fileGuard.releaseWrite(file.getName());
				throw e;
			}
		}
		try {
			os.close();
		} catch (IOException e) {
			// ignore
		}
		// The original is replaced only after the whole copy is written and closed.
		file.delete();
		file2.renameTo(file);
		fileGuard.releaseWrite(file2.getName());
		fileGuard.releaseWrite(file.getName());
	}

	/**
	 * Called after the records change, since both caches derive from them; saving the cleared
	 * state stops stale values coming back on the next load.
	 */
	private void resetCaches() {
		synchronized (distanceCache) {
			distanceCache.clear();
			saveDistancesAsync();
		}
		synchronized (clusters) {
			clusters.clear();
			saveClustersAsync();
		}
	}

	/**
	 * Days are cut at UTC midnight whatever the device zone, and Locale.US keeps the digits ASCII
	 * so names match between calls.
	 */
	private SimpleDateFormat createDateFormat() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}

	/**
	 * Holds the application context so the long-lived singleton keeps no short-lived component.
	 */
	public static RecordStore getInstance(Context context) {
		if (instance == null) {
			synchronized (RecordStore.class) {
				if (instance == null) {
					instance = new RecordStore(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private RecordStore(Context context)  {
		directory = context.getDir("logs", Context.MODE_PRIVATE);
		dateFormat = createDateFormat();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The flag defaults to true, so on a first run the distances file is deleted and an empty
		// cache saved; later runs read false and keep the file.
		if (prefs.getBoolean("clearDistances", true)) {
			prefs.edit().putBoolean("clearDistances", false).apply();
			new File(directory, "distances.map").delete();
			saveDistancesAsync();
		}
		// Both loads run in the background, so the caches may be empty until they finish.
		startDistanceLoad();
		startClusterLoad();
	}

	private void startClusterLoad() {
		new Thread(this::readClusters).start();
	}

	private void startDistanceLoad() {
		new Thread(new CallbackRunnable(RecordStore.this)).start();
	}

	/**
	 * Reading under clusterSaves keeps it from seeing a file half-written by a save thread; a
	 * missing or unreadable file leaves the list unchanged.
	 */
	private void readClusters() {
		List<LocationCluster> loadedList = null;
		synchronized (clusterSaves) {
			try (ObjectInputStream oin = new ObjectInputStream(
					new FileInputStream(new File(directory, "clusters.list")))) {
				loadedList = (List<LocationCluster>) oin.readObject();
			} catch (IOException | ClassNotFoundException e) {
				// ignore
			}
		}
		if (loadedList != null) {
			synchronized (clusters) {
				this.clusters.clear();
				this.clusters.addAll(loadedList);
			}
		}
	}

	/**
	 * Same pattern as readClusters, for the distance map.
	 */
	private void readDistances() {
		HashMap<DateRange, Double> loadedMap = null;
		synchronized (distanceSaves) {
			try (ObjectInputStream oin = new ObjectInputStream(
					new FileInputStream(new File(directory, "distances.map")))) {
				loadedMap = (HashMap<DateRange, Double>) oin.readObject();
			} catch (IOException | ClassNotFoundException e) {
				// ignore
			}
		}
		if (loadedMap != null) {
			synchronized (distanceCache) {
				this.distanceCache.clear();
				this.distanceCache.putAll(loadedMap);
			}
		}
	}

	/**
	 * Reads records until EOF and sorts them with TimestampComparator; the caller owns and closes
	 * the stream.
	 */
	private static List<TrackPoint> readRecords(DataInputStream in)
			throws IOException {
		final List<TrackPoint> records = new ArrayList<TrackPoint>();
		while (true) {
			final TrackPoint record;
			try {
				record = new TrackPoint(in);
			} catch (EOFException e) {
				break;
			}
			records.add(record);
		}
		records.sort(new TimestampComparator());
		return records;
	}

	/**
	 * Reads a whole day file under its read lock; a missing file gives an empty list, never null,
	 * and a read error releases the lock before it propagates.
	 */
	private List<TrackPoint> readFile(File file) throws IOException {
		try {
			fileGuard.acquireRead(file.getName());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(
					new BufferedInputStream(new FileInputStream(file)));
		} catch (FileNotFoundException e) {
			// ignore
		}
		List<TrackPoint> records = null;
		if (in != null) {
			try {
				records = readRecords(in);
			} catch (IOException e) {
				fileGuard.releaseRead(file.getName());
				throw e;
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		fileGuard.releaseRead(file.getName());
		return records == null ? new ArrayList<TrackPoint>() : records;
	}

	/**
	 * Only the call that lifts the counter from 0 starts a thread; later calls just bump it. The
	 * thread copies the map and resets the counter under the cache lock, so a change after the
	 * copy starts a new save, while three calls before the copy yield one write of the latest
	 * state. Write errors are dropped.
	 */
	private void saveDistancesAsync() {
		if (distanceSaves.incrementAndGet() > 1) {
			return;
		}
		new Thread() {

			@Override
			public void run() {

				synchronized (distanceSaves) {
					final HashMap<DateRange, Double> mapCopy;
					synchronized (distanceCache) {
						mapCopy = new HashMap<DateRange, Double>(distanceCache);
						distanceSaves.set(0);
					}
					try (ObjectOutputStream oin = new ObjectOutputStream(
							new FileOutputStream(
									new File(directory, "distances.map")))) {
						oin.writeObject(mapCopy);
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}.start();
	}

	/**
	 * Same coalescing scheme as saveDistancesAsync, for the cluster list.
	 */
	private void saveClustersAsync() {
		if (clusterSaves.incrementAndGet() > 1) {
			return;
		}
		new Thread() {

			@Override
			public void run() {

				synchronized (clusterSaves) {
					final List<LocationCluster> listCopy;
					synchronized (clusters) {
						listCopy = new ArrayList<LocationCluster>(clusters);
						clusterSaves.set(0);
					}
					try (ObjectOutputStream oin = new ObjectOutputStream(
							new FileOutputStream(
									new File(directory, "clusters.list")))) {
						oin.writeObject(listCopy);
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}.start();
	}


	private File fileFor(long time) {
		return new File(directory, fileNameFor(time));
	}

	private String fileNameFor(long time) {
		synchronized (dateFormat) {
			return dateFormat.format(new Date(time)) + ".phm";
		}
	}

	/**
	 * Returns records with from <= time <= to, sorted. It steps from from in 24-hour jumps,
	 * reading and filtering each day file, so 10:00 on one day to 02:00 two days later reads three
	 * files; UTC has no daylight-saving shifts, so each step lands in the next day. from > to
	 * gives an empty list.
	 */
	public List<TrackPoint> readRange(long from, long to) throws IOException {
		final List<TrackPoint> out = new ArrayList<TrackPoint>();
		if (from > to) {
			return out;
		}
		for (long time = from;; time += (24 * 60 * 60 * 1000L)) {
			final File file = fileFor(time);
			try {
				fileGuard.acquireRead(file.getName());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
			DataInputStream in = null;
			try {
				in = new DataInputStream(
						new BufferedInputStream(new FileInputStream(file)));
			} catch (FileNotFoundException e) {
				// ignore
			}
			if (in != null) {
				while (true) {
					final TrackPoint record;
					try {
						record = new TrackPoint(in);
					} catch (EOFException e) {
						try {
							in.close();
						} catch (IOException e1) {
							// ignore
						}
						break;
					} catch (IOException e) {
						try {
							in.close();
						} catch (IOException e1) {
							// ignore
						}
						fileGuard.releaseRead(file.getName());
						throw e;
					}
					// The first and last day files also hold records outside the range.
					if (record.getTime() >= from && record.getTime() <= to) {
						out.add(record);
					}
				}
			}
			fileGuard.releaseRead(file.getName());
			// Stops on matching day names rather than on time, because time + 24h can pass to
			// before the last day's file is read.
			synchronized (dateFormat) {
				if (dateFormat.format(new Date(time))
						.equals(dateFormat.format(new Date(to)))) {
					break;
				}
			}
		}
		out.sort(new TimestampComparator());
		return out;
	}

	/**
	 * Rewrites each affected day file without the given records via a ".tmp" copy. Matches are
	 * taken out of toRemove while a file is scanned, so later records from an already rewritten
	 * file are skipped and that file is normally rewritten once. If a file holds two equal records
	 * only the first is dropped, since the set entry is gone after the first match.
	 */
	public void removeRecords(Collection<TrackPoint> records)
			throws IOException {
		final Set<TrackPoint> toRemove = new HashSet<TrackPoint>(records);
		for (final TrackPoint record : records) {
			if (!toRemove.contains(record)) {
				continue;
			}
			final File file = fileFor(record.getTime());
			try {
				fileGuard.acquireWrite(file.getName());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
			DataInputStream in = null;
			try {
				in = new DataInputStream(
						new BufferedInputStream(new FileInputStream(file)));
			} catch (FileNotFoundException e) {
				// ignore
			}
			final List<TrackPoint> remainingRecords = new ArrayList<TrackPoint>();
			if (in != null) {
				while (true) {
					final TrackPoint record2;
					try {
						record2 = new TrackPoint(in);
					} catch (EOFException e) {
						try {
							in.close();
						} catch (IOException e1) {
							// ignore
						}
						break;
					} catch (IOException e) {
						try {
							in.close();
						} catch (IOException e1) {
							// ignore
						}
						fileGuard.releaseWrite(file.getName());
						throw e;
					}
					if (!toRemove.remove(record2)) {
						remainingRecords.add(record2);
					}
				}
			}
			remainingRecords.sort(new TimestampComparator());
			final File file2 = new File(directory, file.getName() + ".tmp");
			try {
				fileGuard.acquireWrite(file2.getName());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
			final DataOutputStream os;
			try {
				os = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(file2, false)));
			} catch (FileNotFoundException e) {
				fileGuard.releaseWrite(file2.getName());
				fileGuard.releaseWrite(file.getName());
				throw e;
			}
			for (final TrackPoint newRecord : remainingRecords) {
				try {
					newRecord.write(os);
				} catch (IOException e) {
					try {
						os.close();
					} catch (IOException e1) {
						// ignore
					}
					file2.delete();
					fileGuard.releaseWrite(file2.getName());
					fileGuard.releaseWrite(file.getName());
					throw e;
				}
			}
			try {
				os.close();
			} catch (IOException e) {
				// ignore
			}
			file.delete();
			file2.renameTo(file);
			fileGuard.releaseWrite(file2.getName());
			fileGuard.releaseWrite(file.getName());
		}
		resetCaches();
	}

	/**
	 * Appends all records from the stream to their day files, then compacts those files so records
	 * already stored are not doubled.
	 */
	public void importRecords(DataInputStream in) throws IOException {
		writeGrouped(readRecords(in), true);
	}

	/**
	 * Holds the pending lock while trying each queued record without waiting; records whose file
	 * is still locked stay queued, and one whose append throws is dropped.
	 */
	void retryPending() {
		synchronized (pending) {
			if (pending.isEmpty()) {
				return;
			}
			final Iterator<TrackPoint> iter = pending.iterator();
			while (iter.hasNext()) {
				try {
					if (tryAppendRecord(iter.next())) {
						iter.remove();
					}
				} catch (IOException e) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Never waits on the file lock: a busy day file queues the record for retryPending. An
	 * IOException from the append propagates and the record is not queued.
	 */
	void saveRecord(TrackPoint record) throws IOException {
		if (!tryAppendRecord(record)) {
			synchronized (pending) {
				pending.add(record);
			}
		}
	}

	/**
	 * Returns false at once if the day file's write lock is taken; otherwise appends the one
	 * record in append mode and returns true.
	 */
	private boolean tryAppendRecord(TrackPoint record) throws IOException {
		final File file = fileFor(record.getTime());
		if (!fileGuard.tryAcquireWrite(file.getName())) {
			return false;
		}
		final DataOutputStream os;
		try {
			os = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(file, true)));
		} catch (FileNotFoundException e) {
			fileGuard.releaseWrite(file.getName());
			throw e;
		}
		try {
			record.write(os);
		} catch (IOException e) {
			try {
				os.close();
			} catch (IOException e1) {
				// ignore
			}
			fileGuard.releaseWrite(file.getName());
			throw e;
		}
		try {
			os.close();
		} catch (IOException e) {
			// ignore
		}
		fileGuard.releaseWrite(file.getName());
		return true;
	}

	/**
	 * True only if po1 is strictly better: a known accuracy beats an unknown one, a smaller
	 * accuracy value wins, and otherwise the point with more of altitude, bearing and speed set
	 * wins. Accuracy 5 beats 8; with both unknown, altitude plus speed (2) beats bearing alone
	 * (1). Full ties return false, so compactFile keeps the earlier record.
	 */
	private static boolean isBetter(TrackPoint po1, TrackPoint po2) {
		if (po1.getAccuracy() == null || po2.getAccuracy() == null) {
			if (po1.getAccuracy() != null) {
				return true;
			}
			if (po2.getAccuracy() != null) {
				return false;
			}
		} else {
			final int accuracyComp = Float.compare(po1.getAccuracy(),
					po2.getAccuracy());
			if (accuracyComp < 0) {
				return true;
			} else if (accuracyComp > 0) {
				return false;
			}
		}
		int completeness1 = 0, completeness2 = 0;
		if (po1.getAltitude() != null) {
			completeness1++;
		}
		if (po1.getBearing() != null) {
			completeness1++;
		}
		if (po1.getSpeed() != null) {
			completeness1++;
		}
		if (po2.getAltitude() != null) {
			completeness2++;
		}
		if (po2.getBearing() != null) {
			completeness2++;
		}
		if (po2.getSpeed() != null) {
			completeness2++;
		}
		return completeness1 > completeness2;
	}

	/**
	 * A local format avoids the shared lock, and names still match fileNameFor because both come
	 * from createDateFormat. Records are grouped by day, each group appended with one open,
	 * touched files optionally compacted, and the caches reset.
	 */
	public void writeGrouped(List<TrackPoint> records, boolean compactFiles)
			throws IOException {
		final DateFormat dateFormat = createDateFormat();
		final Map<String, List<TrackPoint>> map = new HashMap<String, List<TrackPoint>>();
		for (final TrackPoint record : records) {
			final String timeName = dateFormat
					.format(new Date(record.getTime())) + ".phm";
			List<TrackPoint> list = map.computeIfAbsent(timeName,
					name -> new ArrayList<TrackPoint>());
			list.add(record);
		}
		for (final Map.Entry<String, List<TrackPoint>> entry : map.entrySet()) {
			writeRecordsToFile(new File(directory, entry.getKey()),
					entry.getValue());
		}
		if (compactFiles) {
			for (final String timeName : map.keySet()) {
				compactFile(new File(directory, timeName));
			}
		}
		resetCaches();
	}

	/**
	 * Blocks for the write lock and appends the whole list; close flushes the buffer, so a failure
	 * there is reported here.
	 */
	private void writeRecordsToFile(File file, List<TrackPoint> records)
			throws IOException {
		try {
			fileGuard.acquireWrite(file.getName());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		final DataOutputStream os;
		try {
			os = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(file, true)));
		} catch (FileNotFoundException e) {
			fileGuard.releaseWrite(file.getName());
			throw e;
		}
		try {
			for (final TrackPoint record : records) {
				record.write(os);
			}
		} catch (IOException e) {
			try {
				os.close();
			} catch (IOException e1) {
				// ignore
			}
			fileGuard.releaseWrite(file.getName());
			throw e;
		}
		try {
			os.close();
		} catch (IOException e) {
			fileGuard.releaseWrite(file.getName());
			throw e;
		}
		fileGuard.releaseWrite(file.getName());
	}

	/**
	 * Writes every day file's records back to back in name order, the format importRecords reads;
	 * unreadable files are skipped and the stream is left open. The ".phm" suffix filter excludes
	 * ".tmp" copies, and listFiles gives null when the directory cannot be listed.
	 */
	public void exportTo(DataOutputStream os) throws IOException {
		final File[] files = directory.listFiles((dir, fileName) -> fileName.endsWith(".phm"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (final File file : files) {
			final List<TrackPoint> records;
			try {
				records = readFile(file);
			} catch (IOException e) {
				continue;
			}
			for (final TrackPoint record : records) {
				record.write(os);
			}
		}
	}

	/**
	 * Returns the total from TrackPoint.totalDistanceMetres, or null when from > to or no records
	 * fall in the range. A cached entry is used only once the range end has passed. New results,
	 * null included, are stored only when the end is over an hour old: an end 30 minutes ago is
	 * recomputed each call, one 2 hours ago is cached. The read runs outside the lock, so two
	 * callers may compute the same range.
	 */
	public Double trackedDistance(long from, long to) throws IOException {
		if (from > to) {
			return null;
		}
		final DateRange range = new DateRange(from, to);
		synchronized (distanceCache) {
			if (distanceCache.containsKey(range)) {
				if (range.getEnd() <= System.currentTimeMillis()) {
					return distanceCache.get(range);
				}
				distanceCache.remove(range);
				saveDistancesAsync();
			}
		}
		Double value;
		final List<TrackPoint> records = readRange(from, to);
		if (records.isEmpty()) {
			value = null;
		} else {
			value = TrackPoint.totalDistanceMetres(records);
		}
		if (range.getEnd() >= System.currentTimeMillis()
				- (60 * 60 * 1000)) {
			return value;
		}
		synchronized (distanceCache) {
			distanceCache.put(range, value);
			saveDistancesAsync();
		}
		return value;
	}

	/**
	 * Writes all day files as one GPX track with a single segment, opened before the points and
	 * closed in reverse order; unreadable files are skipped. PrintWriter swallows write errors, so
	 * checkError after close reports them, and close also closes os.
	 */
	public void writeReport(OutputStream os) throws IOException {
		final File[] files = directory.listFiles((dir, fileName) -> fileName.endsWith(".phm"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		final PrintWriter writer = new PrintWriter(os);
		final GpxWriter gpxWriter = new GpxWriter();
		gpxWriter.setWriter(writer);
		gpxWriter.writeHeader();
		gpxWriter.writeTrack();
		gpxWriter.writeTrackSegment();
		for (final File file : files) {
			try {
				final List<TrackPoint> records = readFile(file);
				for (final TrackPoint record : records) {
					gpxWriter.writePoint(record);
				}
			} catch (IOException e) {
				// ignore
			}
		}
		gpxWriter.endTrackSegment();
		gpxWriter.endTrack();
		gpxWriter.endGpx();
		writer.close();
		if (writer.checkError()) {
			throw new IOException("Could not write the whole file.");
		}
	}

	/**
	 * Same walk as writeReport, producing one KML track inside a document titled by the arguments.
	 */
	public void writeExport(OutputStream os, String name, String description) throws IOException {
		final File[] files = directory.listFiles((dir, fileName) -> fileName.endsWith(".phm"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		final PrintWriter writer = new PrintWriter(
				new BufferedOutputStream(os));
		final KmlWriter kmlWriter = new KmlWriter();
		kmlWriter.setWriter(writer);
		kmlWriter.beginDocument(name, description);
		kmlWriter.beginTrack();
		for (final File file : files) {
			try {
				final List<TrackPoint> records = readFile(file);
				for (final TrackPoint record : records) {
					kmlWriter.writePoint(record);
				}
			} catch (IOException e) {
				// ignore
			}
		}
		kmlWriter.endTrack();
		kmlWriter.endDocument();
		writer.close();
		if (writer.checkError()) {
			throw new IOException("Could not write the whole file.");
		}
	}

	/**
	 * The last cluster is removed and re-analysed from its start together with newer records, or
	 * analysis starts at the earliest record when the list is empty. The clusters lock is held
	 * across the file reads, the caller gets a copy, and with no records an immutable empty list
	 * comes back.
	 */
	public List<LocationCluster> nextBatch() throws IOException {
		synchronized (clusters) {
			final long from;
			if (clusters.isEmpty()) {

				Long earliest = earliestTimestamp();
				if (earliest == null) {
					return Collections.emptyList();
				}
				from = earliest;
			} else {
				from = clusters.remove(clusters.size() - 1).getStartTime();
			}
			List<TrackPoint> records = readRange(from,
					System.currentTimeMillis());
			clusters.addAll(TrackAnalysis.findStays(records));
			return new ArrayList<LocationCluster>(clusters);
		}
	}

	/**
	 * Scans day files in name order and returns the first record of the first non-empty one, as
	 * sorted by readRecords; null if there are none or the directory cannot be listed.
	 */
	public Long earliestTimestamp() {
		final File[] files = directory.listFiles((dir, fileName) -> fileName.endsWith(".phm"));
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		for (final File file : files) {
			try {
				final List<TrackPoint> records = readFile(file);
				if (!records.isEmpty()) {
					return records.get(0).getTime();
				}
			} catch (IOException e) {
				// ignore
			}
		}
		return null;
	}

}
