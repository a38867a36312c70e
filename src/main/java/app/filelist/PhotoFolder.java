package app.filelist;

import android.os.Parcel;
import android.os.Parcelable;

import app.node.NodeId;
import app.period.DateRangeFilter;
import cluster.ClusterItem;
import items.ListItem;
import model.ObjectId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The list item of every folder, place, period and selection list. Serializable and Parcelable:
 * callers put it as a Parcelable and read it back either way.
 * <p>
 * Types and their filters: 0 all (null); 1 folder (String URI prefix); 2 place and 3 country
 * (String SQL condition); 5 item list and 6 node item list (null, see getItems); 7 recent
 * (String milliseconds); 8-12 groups; 13 node (String hex); 14 day (DateFilter); 15 week,
 * 16 month, 17 year (Date start); 18 area (CircleSpec); 19 browsed directory (String URI);
 * 20 period or trip (DateRangeFilter).
 */
public class PhotoFolder implements ListItem, Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    private final int type;
    private final Object filter;
    private final String name;
    private int count;
    private int geoCount;
    private ClusterItem cover;
    private final ArrayList<ClusterItem> items = new ArrayList<>();
    private String label;
    private boolean marked;

    public PhotoFolder(final int type, final Object filter, final String name, final int count,
                       final int geoCount, final ClusterItem cover) {
        this.type = type;
        this.filter = filter;
        this.name = name;
        this.count = count;
        this.geoCount = geoCount;
        this.cover = cover;
    }

    /**
     * An item list (type 5) of the given objects; they are all counted.
     */
    public PhotoFolder(final String name, final Collection<ClusterItem> items, final int geoCount) {
        this(5, null, name, items.size(), geoCount, null);
        this.items.addAll(items);
    }

    /**
     * A period or trip folder (type 20).
     */
    public static PhotoFolder create(final DateRangeFilter filter, final String name, final int count,
                                     final int geoCount, final ClusterItem cover) {
        return new PhotoFolder(20, filter, name, count, geoCount, cover);
    }

    public Parcelable toParcelable() {
        return this;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Object getFilter() {
        return filter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return label != null ? label : name;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getGeoCount() {
        return geoCount;
    }

    /**
     * No per-folder seen state is kept in this version, so every counted object is seen.
     */
    @Override
    public int getSeenCount() {
        return count;
    }

    /**
     * The cover set, else the first object added, else null.
     */
    @Override
    public ClusterItem getCover() {
        return cover != null || items.isEmpty() ? cover : items.get(0);
    }

    public void setCover(final ClusterItem cover) {
        this.cover = cover;
    }

    @Override
    public List<ClusterItem> getItems() {
        return items;
    }

    /**
     * Appends an object without counting it (markLocated counts).
     */
    public void addItem(final ClusterItem item) {
        items.add(item);
    }

    /**
     * Counts one object, and one located object too when located is true.
     */
    public void markLocated(final boolean located) {
        count++;
        if (located) geoCount++;
    }

    @Override
    public NodeId getNodeId() {
        return items.isEmpty() ? null : items.get(0).getNodeId();
    }

    @Override
    public List<ObjectId> getObjectIds() {
        List<ObjectId> ids = new ArrayList<>(items.size());
        for (ClusterItem item : items) ids.add(item.getObjectId());
        return ids;
    }

    @Override
    public void setLabel(final String label) {
        this.label = label;
    }

    @Override
    public void setMarked(final boolean marked) {
        this.marked = marked;
    }

    @Override
    public boolean hasDuplicates() {
        return marked;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PhotoFolder)) return false;
        PhotoFolder other = (PhotoFolder) o;
        return type == other.type && Objects.equals(filter, other.filter)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, filter, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(type);
        dest.writeSerializable((Serializable) filter);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeInt(geoCount);
        dest.writeSerializable(cover);
        dest.writeSerializable(items);
        dest.writeString(label);
        dest.writeInt(marked ? 1 : 0);
    }

    public static final Creator<PhotoFolder> CREATOR = new Creator<PhotoFolder>() {
        @Override
        @SuppressWarnings("unchecked")
        public PhotoFolder createFromParcel(final Parcel in) {
            PhotoFolder folder = new PhotoFolder(in.readInt(), in.readSerializable(), in.readString(),
                    in.readInt(), in.readInt(), (ClusterItem) in.readSerializable());
            folder.items.addAll((List<ClusterItem>) in.readSerializable());
            folder.label = in.readString();
            folder.marked = in.readInt() != 0;
            return folder;
        }

        @Override
        public PhotoFolder[] newArray(final int size) {
            return new PhotoFolder[size];
        }
    };
}
