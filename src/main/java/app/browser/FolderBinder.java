package app.browser;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.browser2.FileUtils;
import app.concurrent.NamedThreadFactory;
import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import cluster.ClusterItem;
import items.ListItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills an object tile of the home list from the object's index row, read off the UI thread: the
 * video badge, and in the big tiles the date, the location badge and the storage icon.
 */
class FolderBinder {

    private final Handler handler;
    private final ObjectDatabase repository;
    private final TimeZone timeZone;
    private final DateFormat dateFormat;
    /** The object each holder shows now; a reply for another object is dropped. */
    private final Map bound = new WeakHashMap();
    /** One reader for all binders: the home list makes a new adapter when it is rebuilt. */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(new NamedThreadFactory("Tile reader"));

    FolderBinder(final AppCompatActivity activity, final Handler handler, final ObjectDatabase repository, final TimeZone timeZone) {
        this.handler = handler;
        this.repository = repository;
        this.timeZone = timeZone;
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
    }

    void reset(final ObjectListAdapter.ViewHolder holder) {
        synchronized (bound) {
            bound.remove(holder);
        }
    }

    /**
     * The date is shown in the folder's own zone when it has one (a day or a trip).
     */
    void bind(final ObjectListAdapter.ViewHolder holder, final ListItem folder, final ClusterItem object) {
        synchronized (bound) {
            bound.put(holder, object);
        }
        final TimeZone folderZone = FileUtils.getItemTimeZone(folder);
        final TimeZone zone = folderZone == null ? timeZone : folderZone;
        READER.execute(() -> {
            final boolean video;
            final boolean located;
            final String uri;
            final Date date;
            try (MediaCursor cursor = repository.queryObjectByKey(object)) {
                if (!cursor.moveToFirst()) {
                    return;
                }
                final Short type = cursor.getDescriptionType();
                video = type != null && type == 5;
                located = cursor.hasLatLng();
                final byte[] data = cursor.getData();
                uri = data == null ? "" : new String(data);
                date = cursor.getDate(zone);
            }
            handler.post(() -> show(holder, object, zone, video, located, uri, date));
        });
    }

    private void show(final ObjectListAdapter.ViewHolder holder, final ClusterItem object, final TimeZone zone,
                      final boolean video, final boolean located, final String uri, final Date date) {
        synchronized (bound) {
            if (!object.equals(bound.get(holder))) {
                return;
            }
        }
        holder.videoView.setVisibility(video ? View.VISIBLE : View.INVISIBLE);
        // Only the big tiles have these views.
        if (holder.nameView != null && date != null) {
            dateFormat.setTimeZone(zone);
            holder.nameView.setText(dateFormat.format(date));
            holder.nameView.setVisibility(View.VISIBLE);
        }
        if (holder.locationBadgeView != null) {
            holder.locationBadgeView.setVisibility(located ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.locationView != null) {
            final int icon = ObjectListAdapter.storageIconFor(uri);
            if (icon != 0) {
                holder.locationView.setImageResource(icon);
            }
            holder.locationView.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
