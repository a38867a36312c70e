package app.scan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What a scan found: the pending items by URI, plus the folders and files that failed, whose index
 * rows must be kept. Pool threads merge into one result, so every access holds this object's
 * lock.
 */
public class ScanResult {

    private final Map<String, PendingItem> pending = new LinkedHashMap<>();
    private final Set<String> failedFolders = new HashSet<>();
    private final Set<String> failedFiles = new HashSet<>();

    public synchronized void add(PendingItem item) {
        pending.put(item.getUri().toString(), item);
    }

    /**
     * The other result is copied under its own lock first, so two results never hold each
     * other's lock.
     */
    public void addAll(ScanResult other) {
        Collection<PendingItem> items;
        Set<String> folders;
        Set<String> files;
        synchronized (other) {
            items = new ArrayList<>(other.pending.values());
            folders = new HashSet<>(other.failedFolders);
            files = new HashSet<>(other.failedFiles);
        }
        synchronized (this) {
            for (PendingItem item : items) {
                pending.put(item.getUri().toString(), item);
            }
            failedFolders.addAll(folders);
            failedFiles.addAll(files);
        }
    }

    /** A root or folder that could not be listed: rows under it are kept. */
    public synchronized void markFailed(String folderUri) {
        failedFolders.add(folderUri);
    }

    /** A file that could not be read: its row is kept. */
    public synchronized void markFileFailed(String fileUri) {
        failedFiles.add(fileUri);
    }

    /**
     * Takes the item out of the pending set, so that afterwards getPending holds only the items
     * that no index row matched (the new ones).
     */
    public synchronized PendingItem find(String uri) {
        return pending.remove(uri);
    }

    public synchronized boolean isIgnored(String uri) {
        return failedFiles.contains(uri);
    }

    public synchronized Iterable<String> getIgnoredPrefixes() {
        return new ArrayList<>(failedFolders);
    }

    public synchronized Collection<PendingItem> getPending() {
        return new ArrayList<>(pending.values());
    }
}
