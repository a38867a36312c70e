package model;

import app.cache.CacheEntry;
import geo.GeoPoint;

/**
 * One stored object as saved in a row: id, position, description, preview version and the time
 * it was last modified.
 */
public class ObjectRecord {

    private final ObjectId objectId;
    private final GeoPoint position;
    private final CacheEntry description;
    private int previewVersion;
    private long modifiedTime;

    public ObjectRecord(final ObjectId objectId, final GeoPoint position,
                        final CacheEntry description, final int previewVersion,
                        final long modifiedTime) {
        this.objectId = objectId;
        this.position = position;
        this.description = description;
        this.previewVersion = previewVersion;
        this.modifiedTime = modifiedTime;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    /**
     * Null when the object has no position.
     */
    public GeoPoint getPosition() {
        return position;
    }

    public CacheEntry getDescription() {
        return description;
    }

    public int getPreviewVersion() {
        return previewVersion;
    }

    public void setPreviewVersion(final int previewVersion) {
        this.previewVersion = previewVersion;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(final long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
