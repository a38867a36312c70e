/*
 * Packs the ten arguments of MainActivity$Items.loadDirectories into final fields at construction,
 * so the call can happen later on whatever thread runs this Runnable. Nothing is copied. The maps,
 * lists, set, zone and range are the caller's own objects, so loadDirectories sees any change made
 * to them before run().
 */
package eu.brisario.photomap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import time.DateRange;

public final class DirectoryLoadRunnable implements Runnable {
    public final MainActivity$Items owner;
    public final int mode;
    public final Map dirCounts;
    public final List items;
    public final TimeZone zone;
    public final Set selected;
    public final List folders;
    public final Map thumbnails;
    public final Map counts;
    public final DateRange settings;

    public DirectoryLoadRunnable(MainActivity$Items owner, int mode, Map dirCounts, List list, TimeZone timeZone, Set set, List list2, Map thumbnails, Map counts, DateRange range) {
        this.owner = owner;
        this.mode = mode;
        this.dirCounts = dirCounts;
        this.items = list;
        this.zone = timeZone;
        this.selected = set;
        this.folders = list2;
        this.thumbnails = thumbnails;
        this.counts = counts;
        this.settings = range;
    }

    @Override
    public final void run() {
        // Arguments are forwarded in the same order the constructor received them.
        MainActivity$Items.loadDirectories(this.owner, this.mode, this.dirCounts, this.items, this.zone, this.selected, this.folders, this.thumbnails, this.counts, this.settings);
    }
}
