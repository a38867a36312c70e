package items;

import app.node.NodeId;
import cluster.ClusterItem;
import model.ObjectId;

import java.util.List;

/**
 * A folder or list entry of the app's lists: a type, the filter that selects its objects, counts
 * and a cover. The type decides the filter's class (see PhotoFolder).
 */
public interface ListItem {

    int getType();

    Object getFilter();

    String getName();

    /**
     * The label given with setLabel, or the name when there is none.
     */
    String getTitle();

    int getCount();

    int getGeoCount();

    int getSeenCount();

    ClusterItem getCover();

    /**
     * The objects of an item list (types 5 and 6, and the folders built from grouped objects).
     */
    List<ClusterItem> getItems();

    /**
     * Node and object ids of a type-6 item list, whose objects all live on one node.
     */
    NodeId getNodeId();

    List<ObjectId> getObjectIds();

    void setLabel(String label);

    void setMarked(boolean marked);

    /**
     * True for a marked item: a day that also has a folder in another time zone.
     */
    boolean hasDuplicates();
}
