package app.diagram;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

class MediaEntry {

    // placement -> count
    private final Map counts = new HashMap();
    private final double weight;
    private final int count;
    private final Uri[] uris;

    MediaEntry(double weightNeeded, int media, Uri[] uris)
    {
        this.weight = weightNeeded;
        this.count = media;
        this.uris = uris;
    }

    /**
     * Replaces any earlier count stored for the same placement.
     */
    void putCount(Placement placement, Integer count)
    {
        this.counts.put(placement, count);
    }

    /**
     * Returns the map itself, so changes made by callers show up in this entry.
     */
    Map getCounts()
    {
        return this.counts;
    }

    int getCount()
    {
        return this.count;
    }

    double getWeight()
    {
        return this.weight;
    }

    Uri[] getUris()
    {
        return this.uris;
    }
}
