/*
 * Reads the current row of a wrapped database cursor and turns its columns into app types: node
 * and object ids from blobs, coordinates and an optional location fix, a description decoded from
 * a blob according to a two-letter type tag, and parent folders stored as a blob in one of three
 * encodings. Every getter reads whichever row the cursor is on, so callers move the cursor first
 * with the inherited CursorWrapper methods. Getters use getColumnIndexOrThrow, so a column missing
 * from the query throws IllegalArgumentException. hasData lets a caller check for the data column
 * before reading it.
 */
package app.database.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

import app.database.ListSerializer;

import app.entry.ContentDescription;
import app.entry.EventDescription;
import app.entry.PhotoDescription;
import app.entry.PlaceDescription;
import app.entry.VideoDescription;

import keys.ByteKey;
import app.node.NodeId;
import item.ItemRecord;
import app.cache.CacheEntry;
import cluster.ClusterItem;
import model.ObjectId;
import model.ObjectRecord;
import geo.GeoPoint;
import geo.GeoPoint2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class MediaCursor extends CursorWrapper implements ItemRecord {

    /**
     * The same cursor passed to the superclass, kept so the getters can call it directly.
     */
    protected final Cursor cursor;
    /**
     * These column indices are looked up on first use and reused on later rows, because a cursor's
     * columns stay the same as it moves; null means not yet looked up. Several getters share the
     * latitude, longitude and description-type indices, so whichever getter runs first fills them
     * in.
     */
    private Integer nodeIdIndex = null;
    private Integer objectIdIndex = null;
    private Integer dataIndex = null;
    private Integer latitudeIndex = null;
    private Integer longitudeIndex = null;
    private Integer descriptionIndex = null;
    private Integer descriptionTypeIndex = null;

    public MediaCursor(final Cursor cursor) {
        super(cursor);
        this.cursor = cursor;
    }

    /**
     * Unlike the cached getters, this one looks up the column index on every call.
     */
    public int getLopv() {
        final int index = cursor.getColumnIndexOrThrow("lopv");
        return cursor.getInt(index);
    }

    /**
     * The node_id blob is wrapped without a null check, so the row must carry a value.
     */
    public NodeId getNodeId() {
        if (nodeIdIndex == null) {
            nodeIdIndex = cursor.getColumnIndexOrThrow("node_id");
        }
        final byte[] data = cursor.getBlob(nodeIdIndex);
        return new NodeId(data);
    }

    public byte[] getData() {
        if (dataIndex == null) {
            dataIndex = cursor.getColumnIndexOrThrow("data");
        }
        // A SQL NULL gives null here rather than an empty array.
        return cursor.isNull(dataIndex)? null : cursor.getBlob(dataIndex);
    }

    /**
     * Decodes the description blob as the class chosen by the tag: ph is photo, vi is video, co is
     * content, ev is event and pl is place. Returns null when the tag column is null, when the tag
     * is none of these, or when the constructor throws IOException.
     */
    public CacheEntry getDescription() {
        if (descriptionTypeIndex == null) {
            descriptionTypeIndex = cursor.getColumnIndexOrThrow("description_type");
        }
        // The tag is checked before the description column is looked up, so rows without a tag
        // never touch that column.
        if(cursor.isNull(descriptionTypeIndex)) {
            return null;
        }
        if (descriptionIndex == null) {
            descriptionIndex = cursor.getColumnIndexOrThrow("description");
        }
        final byte[] buffer = cursor.getBlob(descriptionIndex);
        try (DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buffer))) {
            switch(cursor.getString(descriptionTypeIndex)) {
                case "ph":
                    return new PhotoDescription(dataInput);
                case "vi":
                    return new VideoDescription(dataInput);
                case "co":
                    return new ContentDescription(dataInput);
                case "ev":
                    return new EventDescription(dataInput);
                case "pl":
                    return new PlaceDescription(dataInput);
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Returns null unless both coordinates are present. Accuracy and time are added only when both
     * are non-null. For example, accuracy 12.5 with a null position_time gives a point built from
     * the coordinates alone.
     */
    public GeoPoint getLocation() {
        final GeoPoint2 latLng = getLatLng();
        if (latLng == null) return null;
        final Float accuracy = getAccuracy();
        if (accuracy == null) return new GeoPoint(latLng);
        final Long positionTime = getPositionTime();
        if (positionTime == null) return new GeoPoint(latLng);
        return new GeoPoint(latLng, accuracy, positionTime);
    }

    /**
     * Like getNodeId, the object_id blob must be non-null.
     */
    public ObjectId getObjectId() {
        if (objectIdIndex == null) {
            objectIdIndex = cursor.getColumnIndexOrThrow("object_id");
        }
        final byte[] data = cursor.getBlob(objectIdIndex);
        return new ObjectId(data);
    }

    public Double getLatitude() {
        if (latitudeIndex == null) {
            latitudeIndex = cursor.getColumnIndexOrThrow("latitude");
        }
        return cursor.isNull(latitudeIndex)? null : cursor.getDouble(latitudeIndex);
    }

    public Double getLongitude() {
        if (longitudeIndex == null) {
            longitudeIndex = cursor.getColumnIndexOrThrow("longitude");
        }
        return cursor.isNull(longitudeIndex)? null : cursor.getDouble(longitudeIndex);
    }

    /**
     * Pairs the node and object ids. Both blobs must therefore be present.
     */
    public ClusterItem getNodeObjectKey() {
        return new ClusterItem(getNodeId(), getObjectId());
    }

    /**
     * Maps each tag to a numeric code: co is 1, ev is 2, ph is 3, pl is 4 and vi is 5. An unknown
     * tag gives null, as getDescription does. getDate switches on the codes 3 and 5.
     */
    public Short getDescriptionType() {
        if (descriptionTypeIndex == null) {
            descriptionTypeIndex = cursor.getColumnIndexOrThrow("description_type");
        }
        if (cursor.isNull(descriptionTypeIndex)) {
            return null;
        }
        switch(cursor.getString(descriptionTypeIndex)) {
            case "ph":
                return (short) 3;
            case "vi":
                return (short) 5;
            case "co":
                return (short) 1;
            case "ev":
                return (short) 2;
            case "pl":
                return (short) 4;
            default:
                return null;
        }
    }

    /**
     * Three getters read the same parent_folders column with different decoders: ListSerializer
     * here, Java serialization in getParentFolderSet, and a length-prefixed format in
     * getParentFolderList. A caller must use the one that matches how the row was written.
     */
    public List getParentFolders() {
        final int index = cursor.getColumnIndexOrThrow("parent_folders");
        if (cursor.isNull(index)) return null;
        final byte[] input = cursor.getBlob(index);
        return ListSerializer.readList(input);
    }

    public Set getParentFolderSet() {
        final int index = cursor.getColumnIndexOrThrow("parent_folders");
        if (cursor.isNull(index)) return null;
        final byte[] input = cursor.getBlob(index);
        // Any stream or class-lookup failure during deserialization gives null, the same result as
        // a NULL column.
        try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(input))) {
            return (Set) stream.readObject();
        } catch (ClassNotFoundException | IOException e) {
            return null;
        }
    }

    /**
     * The blob holds a 4-byte count, then for each key a 2-byte length followed by that many
     * bytes. For example, a count of 1, then a length of 3, then three bytes gives one 3-byte
     * ByteKey. If the count itself cannot be read, the list is never created and null is returned.
     */
    public List<ByteKey> getParentFolderList() {
        final int index = cursor.getColumnIndexOrThrow("parent_folders");
        if (cursor.isNull(index)) return null;
        final byte[] input = cursor.getBlob(index);
        List<ByteKey> parentFolderList = null;
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(input))) {
            final int length = stream.readInt();
            parentFolderList = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                final int keyLength = stream.readShort();
                final byte[] key = new byte[keyLength];
                stream.readFully(key);
                parentFolderList.add(new ByteKey(key));
            }
        } catch (IOException e) {
            // the entries read before the failure are kept
        }
        return parentFolderList;
    }

    /**
     * Returns null if either coordinate is NULL. This getter shares its cached indices with
     * getLatitude, getLongitude and hasLatLng.
     */
    @Override
    public GeoPoint2 getLatLng() {
        if (latitudeIndex == null) {
            latitudeIndex = cursor.getColumnIndexOrThrow("latitude");
        }
        if (longitudeIndex == null) {
            longitudeIndex = cursor.getColumnIndexOrThrow("longitude");
        }
        if (cursor.isNull(latitudeIndex) || cursor.isNull(longitudeIndex)) return null;
        return new GeoPoint2(cursor.getDouble(latitudeIndex), cursor.getDouble(longitudeIndex));
    }

    public String getPlace() {
        final int index = cursor.getColumnIndexOrThrow("place");
        return cursor.isNull(index)? null : cursor.getString(index);
    }

    public Float getAccuracy() {
        final int index = cursor.getColumnIndexOrThrow("accuracy");
        return cursor.isNull(index)? null : cursor.getFloat(index);
    }

    public Long getPositionTime() {
        final int index = cursor.getColumnIndexOrThrow("position_time");
        return cursor.isNull(index)? null : cursor.getLong(index);
    }

    /**
     * Unlike getDescription, this handles only the ph and vi tags, through readEnabled. Every
     * other tag, and any IOException, gives null.
     */
    public CacheEntry getDescriptionValue() {
        if (descriptionTypeIndex == null) {
            descriptionTypeIndex = cursor.getColumnIndexOrThrow("description_type");
        }
        if(cursor.isNull(descriptionTypeIndex)) {
            return null;
        }
        if (descriptionIndex == null) {
            descriptionIndex = cursor.getColumnIndexOrThrow("description");
        }
        final byte[] buffer = cursor.getBlob(descriptionIndex);
        try (DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buffer))) {
            switch(cursor.getString(descriptionTypeIndex)) {
                case "ph":
                    return PhotoDescription.readEnabled(dataInput);
                case "vi":
                    return VideoDescription.readEnabled(dataInput);
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * getColumnIndex returns -1 for an absent column instead of throwing. This only checks that
     * the column exists, not that its value is non-null.
     */
    public boolean hasData() {
        return cursor.getColumnIndex("data") != -1;
    }

    public String getCountry() {
        int index = cursor.getColumnIndexOrThrow("country");
        return cursor.isNull(index)? null : cursor.getString(index);
    }

    /**
     * Applies the same null test as getLatLng without building a point.
     */
    public boolean hasLatLng() {
        if (latitudeIndex == null) {
            latitudeIndex = cursor.getColumnIndexOrThrow("latitude");
        }
        if (longitudeIndex == null) {
            longitudeIndex = cursor.getColumnIndexOrThrow("longitude");
        }
        return !cursor.isNull(latitudeIndex) && !cursor.isNull(longitudeIndex);
    }

    /**
     * The entry comes from getDescriptionValue, which only builds photo or video descriptions.
     * Types 3 and 5 are cast to those classes, and any other type gives null.
     */
    public Date getDate(final TimeZone timeZone) {
        final CacheEntry entry = getDescriptionValue();
        if (entry == null) return null;
        switch (entry.getType()) {
            case 3:
                return ((PhotoDescription) entry).getDate(timeZone);
            case 5:
                return ((VideoDescription) entry).getDate(timeZone);
            default:
                return null;
        }
    }

    /**
     * This uses the full five-tag getDescription, not getDescriptionValue. The lapv and
     * modified_time columns must exist.
     */
    public ObjectRecord getRecord() {
        return new ObjectRecord(getObjectId(), getLocation(), getDescription(), getLapv(), getModifiedTime());
    }

    public long getModifiedTime() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("modified_time"));
    }

    public int getLapv() {
        return cursor.getInt(cursor.getColumnIndexOrThrow("lapv"));
    }

    public long getRefreshTime() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("refresh_time"));
   }
}
