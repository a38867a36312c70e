package app.diagram;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

class MediaEntry {

    // placement -> gallery index, -1 for a cell without a gallery
    private final Map galleryIndexes = new HashMap();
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
     * Replaces any earlier gallery index stored for the same placement.
     */
    void putGalleryIndex(Placement placement, Integer galleryIndex)
    {
        this.galleryIndexes.put(placement, galleryIndex);
    }

    /**
     * Returns the map itself, so changes made by callers show up in this entry.
     */
    Map getGalleryIndexes()
    {
        return this.galleryIndexes;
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
