/*
 * Both the plain and the zone-aware methods share one map keyed by month number, and every method
 * locks the cache.
 */
package app.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

// Caches item lists per month; the cache is emptied when the flag or the time zone changes.
class MonthListCache {
    /**
     * Starts as null, so getCachedForZone() misses and the first putCachedForZone() clears the
     * map.
     */
    private TimeZone zone=null;
    private boolean strict=false;
    private final Map entries=new HashMap();
    synchronized void clear() {
        entries.clear();
    }

    synchronized List getCached(int monthKey, boolean strict) {
        if(this.strict!=strict) return null;
        return (List)entries.get(monthKey);
    }

    synchronized List getCachedForZone(int monthKey, boolean strict, TimeZone zone) {
        // The zone argument must not be null, because equals is called on it.
        if(this.strict!=strict||!zone.equals(this.zone)) return null;
        return (List)entries.get(monthKey);
    }

    /**
     * Leaves the stored zone alone, so entries put here can later be returned by
     * getCachedForZone() for that zone.
     */
    synchronized void putCached(int monthKey, boolean strict, List items) {
        if(this.strict!=strict) {
            this.strict=strict;
            entries.clear();
        }
        entries.put(monthKey, items);
    }

    synchronized void putCachedForZone(int monthKey, boolean strict, TimeZone zone, List items) {
        if(this.strict!=strict) {
            this.strict=strict;
            entries.clear();
        }
        if(this.zone==null||!this.zone.equals(zone)) {
            this.zone=zone;
            entries.clear();
        }
        entries.put(monthKey, items);
    }
}
