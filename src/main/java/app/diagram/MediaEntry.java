package app.diagram;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

class MediaEntry {

    // placement -> count
    private final Map counts = new HashMap();
    private final double weight;
    private final int backgroundColor;
    private final Uri[] uris;

    MediaEntry(double weightNeeded, int backgroundColor, Uri[] uris)
    {
        this.weight = weightNeeded;
        this.backgroundColor = backgroundColor;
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

    int getBackgroundColor()
    {
        return this.backgroundColor;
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
