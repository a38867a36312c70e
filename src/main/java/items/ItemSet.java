package items;

import app.database.cursor.MediaCursor;
import cluster.ClusterItem;
import loading.LoadCallback;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The object index as the lists, maps and services use it (ObjectDatabase implements it).
 */
public interface ItemSet {

    /**
     * The time-zone id stored for a day key, or null.
     */
    String loadTimezone(String day);

    /**
     * All stored day keys with their time-zone ids.
     */
    Map<String, String> loadTimezones();

    void setPlace(ClusterItem item, String place);

    void setCountry(ClusterItem item, String country);

    MediaCursor queryPhotos(ListItem item, TimeZone timeZone);

    MediaCursor queryObjectByKey(ClusterItem item);

    /**
     * Period folders of one type (14 day, 15 week, 16 month, 17 year).
     */
    List loadDateGroups(int type, boolean isLocationFiltered, TimeZone timeZone);

    /**
     * Loads a list item's cover; the callback gets the item as key.
     */
    void requestCover(ListItem item, LoadCallback callback);

    /**
     * Loads an object's preview; the callback gets the object as key.
     */
    void loadPreviewAsync(ClusterItem item, LoadCallback callback);
}
