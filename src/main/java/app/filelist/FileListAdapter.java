/*
 * Shows the rows of a media cursor in a RecyclerView using one of three row layouts chosen by
 * viewType: 1 is a compact file row, 2 a detail row and 3 an image tile. It also supplies
 * fast-scroll section labels that follow sortMode, giving a date for modes 0 and 1, a distance to
 * an anchor point for 2 and 3, and a name for 4 and 5. getSectionName, onBindViewHolder and
 * selectAll all move the one shared cursor, so each of them sets the position it needs before
 * reading. Thumbnails are requested from the ObjectDatabase with an ImageViewRegistry as the
 * receiver, and onViewRecycled unbinds that registry from the view. Selection is a set of
 * ClusterItem keys held here and exposed through SelectionController, and taps are forwarded to
 * the listeners passed in.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;

import app.database.cursor.MediaCursor;
import app.database.ObjectDatabase;
import app.entry.PhotoDescription;
import app.entry.VideoDescription;
import geo.GeoPoint2;
import cluster.ClusterItem;
import app.cache.CacheEntry;
import app.relative.RelativeTimeFormat;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import app.time.TimeFormats;
import app.util.Charsets;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Acts as its own SelectionController, so every click callback receives this adapter and can
 * select, deselect or query items through it.
 */
public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SelectionController, FastScrollRecyclerView.SectionedAdapter {
    private final Context context;
    private final ObjectDatabase dataSource;
    /**
     * Keys of the selected items. swapCursor leaves this set alone, so a selection survives a
     * cursor change.
     */
    private final HashSet<ClusterItem> selectedEntries;
    /**
     * Receives asynchronous preview results for the thumbnail ImageViews it has bound to entries.
     * It is built with the UI handler given to the constructor.
     */
    private final ImageViewRegistry thumbnailLoader;
    /**
     * Reference point for every distance label. When it is null, distance sections and texts are
     * left blank.
     */
    private final GeoPoint2 anchorLocation;
    /**
     * Used only to shade image-tile backgrounds in onCreateViewHolder.
     */
    private final Random random;

    // origin scheme of each position, e.g. "smb" or "gdrive"
    private final Map<Integer, String> originCache;
    /**
     * Owned by the adapter: swapCursor closes the previous cursor. Reads take whatever row it was
     * last moved to.
     */
    private MediaCursor cursor;
    /**
     * Row count read when the cursor is set in the constructor or swapCursor. It is not read again
     * between those calls.
     */
    private int itemCount;
    private int iconSize;
    private int sortMode;
    /**
     * A single view type applied to every position, returned by getItemViewType.
     */
    private int viewType;
    private final TimeZone timeZone;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final boolean metricUnits;
    /**
     * For compact rows this switches the sort-key label on. For detail rows it turns on bold text
     * in the column that matches sortMode.
     */
    private boolean boldText;
    /**
     * Created by setViewType, and used together with timeFormat to build "date time" strings in
     * both labels and rows.
     */
    private DateFormat dateFormat;
    /**
     * Assigned only by setViewType(2), and read only when binding detail rows, which exist only
     * under view type 2.
     */
    private RelativeTimeFormat providerHelper;
    private DateFormat timeFormat;

    //
    // constructor
    //
    public FileListAdapter(Context context, Handler uiHandler, ObjectDatabase dataSource, MediaCursor cursor, int iconSize, int viewType, GeoPoint2 anchorLocation, int sortMode, TimeZone timeZone, boolean boldText, boolean metricUnits, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        this.selectedEntries = new HashSet<>();
        this.random = new Random();
        this.originCache = new HashMap<>();
        this.context = context;
        this.dataSource = dataSource;
        this.cursor = cursor;
        this.iconSize = iconSize;
        this.anchorLocation = anchorLocation;
        this.sortMode = sortMode;
        this.timeZone = timeZone;
        this.boldText = boldText;
        this.metricUnits = metricUnits;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        thumbnailLoader = new ImageViewRegistry(uiHandler);
        // A null cursor gives an empty list rather than a failure when RecyclerView asks for the
        // item count.
        if (cursor == null) {
            itemCount = 0;
        } else {
            itemCount = cursor.getCount();
        }
        // Called last because it needs context and timeZone already assigned to build the date and
        // time formats.
        setViewType(viewType);
    }

    //
    // click handling
    //

    private void dispatchClick(ClusterItem entry, Short state, View view) {
        // Forwards a detail-row tap with this adapter as the selection controller. entry and state
        // are null when the row's position was outside the cursor.
        clickListener.onItemClick(view, this, entry, state);
    }

    private boolean dispatchLongClick(ClusterItem entry, View view) {
        // The listener's boolean is returned to the view, and it reports whether the long press
        // was consumed.
        return longClickListener.onItemLongClick(view, this, entry);
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's layout space, so a row does not shift when
     * its selection changes.
     */
    private void setSelectedVisibility(View overlayView, ClusterItem entry) {
        if (entry != null && isSelected(entry)) {
            overlayView.setVisibility(View.VISIBLE);
        } else {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For a real entry, the view is first bound to the entry in the registry and cleared, and then
     * the preview is requested with the registry as receiver. A recycled row therefore shows no
     * stale image while the load runs. A null entry only unbinds and clears.
     */
    private void bindThumbnail(ImageView thumbnailView, ClusterItem entry) {

        if (entry != null) {
            thumbnailLoader.bindTarget(thumbnailView, entry);

            // clear the previous image until the preview is loaded
            thumbnailView.setImageBitmap(null);

            dataSource.loadPreviewAsync(entry, thumbnailLoader);
        } else {
            thumbnailLoader.unbindTarget(thumbnailView);
            thumbnailView.setImageBitmap(null);
        }
    }

    //
    // item-level click handling
    //

    private void dispatchItemClick(ClusterItem entry, Short state, View view) {
        // Same forwarding as dispatchClick. The compact rows use this one.
        clickListener.onItemClick(view, this, entry, state);
    }

    private boolean dispatchItemLongClick(ClusterItem entry, View view) {
        return longClickListener.onItemLongClick(view, this, entry);
    }

    //
    // presentation settings
    //

    public void setSortMode(int sortMode) {
        // Only stores the mode and does not refresh. Callers must notify the adapter so that
        // labels, sort-info text and bold columns are rebuilt.
        this.sortMode = sortMode;
    }

    public void setIconSize(int size) {
        // Only affects holders created after this call, because onCreateViewHolder applies
        // iconSize to each holder's layout params.
        this.iconSize = size;
    }

    /**
     * Types 1 and 3 get the short date format, and type 2 gets the medium date format plus the
     * relative formatter its time column needs. Any other value keeps the previous formats.
     * Nothing is redrawn here, and since getItemViewType returns this value, a refresh makes
     * RecyclerView create holders of the new type.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        switch (viewType) {
            case 1:
            case 3:
                dateFormat = android.text.format.DateFormat.getDateFormat(context);
                dateFormat.setTimeZone(timeZone);
                timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                timeFormat.setTimeZone(timeZone);
                break;
            case 2:
                dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                dateFormat.setTimeZone(timeZone);
                timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                timeFormat.setTimeZone(timeZone);
                providerHelper = TimeFormats.getRelativeFormat();
                break;
        }
    }

    public void setBoldText(boolean bold) {
        // Stored only, like setSortMode; rows show the change after the adapter is notified.
        this.boldText = bold;
    }

    //
    // selection
    //

    @Override
    public int getSortMode() {
        return sortMode;
    }

    @Override
    public boolean select(ClusterItem entry) {
        // HashSet.add returns true only when the key was not already selected, so a duplicate
        // select returns false. Views are not redrawn here.
        return selectedEntries.add(entry);
    }

    //
    // adapter
    //

    @Override
    public int getItemViewType(int position) {
        // Every position shares one type, so RecyclerView reuses holders across all rows.
        return viewType;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public String getSectionName(int position) {
        // moveToPosition fails for a position outside the cursor, for example position 10 in a
        // 10-row cursor, and the label is then empty.
        if (!cursor.moveToPosition(position)) {
            return "";
        }
        switch (sortMode) {
            case 0:
            case 1: {
                // Dates come from getDescriptionValue. Type 3 is read as a PhotoDescription and
                // type 5 as a VideoDescription, and any other type falls back to the unknown-date
                // string.
                CacheEntry description = cursor.getDescriptionValue();
                Date date;
                switch (description.getType()) {
                    case 3:
                        date = ((PhotoDescription) description).getDate(timeZone);
                        break;
                    case 5:
                        date = ((VideoDescription) description).getDate(timeZone);
                        break;
                    default:
                        date = null;
                }
                if (date != null) {
                    // Uses the formats chosen by setViewType, so view types 1 and 3 give the short
                    // date and view type 2 the medium one, each followed by a space and the time.
                    return dateFormat.format(date) + " " + timeFormat.format(date);
                }
                return context.getResources().getString(StringRes.unknownDate);
            }
            case 2:
            case 3: {
                // A distance needs both the anchor and the row's coordinates, and a missing one
                // yields an empty label instead of a number.
                if (anchorLocation == null) {
                    return "";
                }
                GeoPoint2 latLng = cursor.getLatLng();
                if (latLng == null) {
                    return "";
                }
                double distance;
                // The metricUnits flag picks both the distance function and the matching
                // formatter, so the value and its unit always agree.
                if (metricUnits) {
                    distance = GeoPoint2.distance(latLng, anchorLocation);
                    return Charsets.formatMeters(distance);
                } else {
                    distance = GeoPoint2.distanceMiles(latLng, anchorLocation);
                    return Charsets.formatMiles(distance);
                }
            }
            // Modes 4 and 5 both label by the name from getDescription, unlike the date modes,
            // which read getDescriptionValue.
            case 4: {
                CacheEntry description = cursor.getDescription();
                return description.getName();
            }
            case 5: {
                CacheEntry desc = cursor.getDescription();
                return desc.getName();
            }
        }
        return "";
    }

    @Override
    public boolean deselect(ClusterItem entry) {
        // HashSet.remove returns false when the key was not selected, and views are not redrawn
        // here.
        return selectedEntries.remove(entry);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own type. Each branch moves the shared cursor to the position
        // before reading any row data.
        switch (holder.getItemViewType()) {
            case 1: {
                ClusterItem entry;
                Short state;
                MediaCursor fileCursor;
                FileRowHolder fileRowHolder = (FileRowHolder) holder;
                // If the position is past the cursor, entry and state stay null and every part
                // below draws the row as blank.
                if (cursor.moveToPosition(position)) {
                    entry = cursor.getNodeObjectKey();
                    state = cursor.getDescriptionType();
                } else {
                    entry = null;
                    state = null;
                }

                bindThumbnail(fileRowHolder.thumbnailView, entry);
                setSelectedVisibility(fileRowHolder.selectedOverlay, entry);
                // The lambdas capture this bind's entry and state, so a tap reports the row it was
                // bound for even after the cursor has moved to another row.
                fileRowHolder.itemView.setOnClickListener((view) -> dispatchItemClick(entry, state, view));
                fileRowHolder.itemView.setOnLongClickListener((view) -> dispatchItemLongClick(entry, view));

                // checkmark marks objects that have a location
                if (entry == null || !cursor.hasLatLng()) {
                    // Reads the current cursor row, which still sits at this position from the
                    // move above.
                    fileRowHolder.checkView.setVisibility(View.INVISIBLE);
                } else {
                    fileRowHolder.checkView.setVisibility(View.VISIBLE);
                }

                // location indicator
                if (entry == null) {
                    // A blank row hides all six origin icons so a recycled row cannot keep the
                    // previous row's icon.
                    fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                    fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                    fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                    fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                    fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                    fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                } else {
                    // The cache is keyed by adapter position and cleared only by swapCursor. A row
                    // whose data had no colon caches nothing, so it is looked up again on every
                    // bind.
                    String origin = originCache.get(position);
                    if (origin == null) {
                        byte[] data;
                        // Data is read from the bound cursor row when it has any. Otherwise a
                        // separate query for the entry is opened, read at its first row and closed
                        // straight away.
                        if (cursor.hasData()) {
                            data = cursor.getData();
                        } else {
                            fileCursor = dataSource.queryData(entry);
                            if (fileCursor.moveToFirst()) {
                                data = fileCursor.getData();
                            } else {
                                data = null;
                            }
                            fileCursor.close();
                        }

                        if (data != null) {
                            // Decodes with the platform default charset and keeps the text before
                            // the first colon. For example, data reading "gdrive:abc" gives origin
                            // "gdrive". Data with no colon leaves origin null.
                            String url = new String(data);
                            int pos = url.indexOf(':');
                            if (pos != -1) {
                                origin = url.substring(0, pos);
                                originCache.put(position, origin);
                            }
                        }
                    }
                    if (origin == null) {
                        fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                        fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                        fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                        fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                        fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                        fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                    } else {
                        // Each known scheme makes exactly one of the six icons visible and hides
                        // the rest. "onedrv" maps to onedriveIcon, "dbx" to dropboxIcon, and any
                        // other scheme hides them all.
                        switch (origin) {
                            case "smb":
                                fileRowHolder.smbIcon.setVisibility(View.VISIBLE);
                                fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                                break;
                            case "content":
                                fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.contentIcon.setVisibility(View.VISIBLE);
                                fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                                break;
                            case "ftp":
                                fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.ftpIcon.setVisibility(View.VISIBLE);
                                break;
                            case "onedrv":
                                fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.onedriveIcon.setVisibility(View.VISIBLE);
                                fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                                break;
                            case "gdrive":
                                fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.gdriveIcon.setVisibility(View.VISIBLE);
                                fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                                break;
                            case "dbx":
                                fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.dropboxIcon.setVisibility(View.VISIBLE);
                                fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                                break;
                            default:
                                fileRowHolder.smbIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.contentIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.gdriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.onedriveIcon.setVisibility(View.INVISIBLE);
                                fileRowHolder.ftpIcon.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }
                }

                // sort key indicator
                if (entry == null) {
                    // For a blank row, the sort-info label stays visible with empty text when
                    // boldText is on, and is hidden when boldText is off.
                    if (boldText) {
                        fileRowHolder.dateView.setVisibility(View.VISIBLE);
                        fileRowHolder.dateView.setText("");
                    } else {
                        fileRowHolder.dateView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // star indicator
                    if (state != null && state == 5) {
                        // Only description type 5 shows the star. A null state, from a row past
                        // the cursor, never does.
                        fileRowHolder.starView.setVisibility(View.VISIBLE);
                    } else {
                        fileRowHolder.starView.setVisibility(View.INVISIBLE);
                    }

                    // In compact rows the sort-key label appears only when boldText is on.
                    if (!boldText) {
                        fileRowHolder.dateView.setVisibility(View.INVISIBLE);
                    } else {
                        fileRowHolder.dateView.setVisibility(View.VISIBLE);
                        // White is set before the mode switch because a recycled view keeps its
                        // last text color. Only the date modes set another color.
                        fileRowHolder.dateView.setTextColor(0xFFFFFFFF);
                        switch (sortMode) {
                            case 0:
                            case 1: {
                                CacheEntry description = cursor.getDescriptionValue();
                                Date date;
                                int color;
                                switch (description.getType()) {
                                    case 3: {
                                        PhotoDescription descr = (PhotoDescription) description;
                                        // An enabled description is drawn in the alternate color
                                        // 0xFFFFA500, and any other in white. Types other than 3
                                        // and 5 stay white with an unknown date.
                                        color = descr.isEnabled() ? 0xFFFFA500 : 0xFFFFFFFF;
                                        date = descr.getDate(timeZone);
                                    }
                                    break;
                                    case 5: {
                                        VideoDescription descr = (VideoDescription) description;
                                        color = descr.isEnabled() ? 0xFFFFA500 : 0xFFFFFFFF;
                                        date = descr.getDate(timeZone);
                                    }
                                    break;
                                    default:
                                        date = null;
                                        color = 0xFFFFFFFF;
                                }
                                fileRowHolder.dateView.setTextColor(color);

                                if (date != null) {
                                    fileRowHolder.dateView.setText(dateFormat.format(date) + " " + timeFormat.format(date));
                                } else {
                                    // Passes the string resource id, so TextView looks up the text
                                    // itself.
                                    fileRowHolder.dateView.setText(StringRes.unknownDate);
                                }
                            }
                            break;
                            case 2:
                            case 3: {
                                // Same rule as the distance section label: if either the anchor or
                                // the row's coordinates are missing, the text is empty.
                                if (anchorLocation != null) {
                                    GeoPoint2 latLng = cursor.getLatLng();
                                    if (latLng == null) {
                                        fileRowHolder.dateView.setText("");
                                    } else {
                                        double distance;
                                        if (metricUnits) {
                                            distance = GeoPoint2.distance(latLng, anchorLocation);
                                            fileRowHolder.dateView.setText(Charsets.formatMeters(distance));
                                        } else {
                                            distance = GeoPoint2.distanceMiles(latLng, anchorLocation);
                                            fileRowHolder.dateView.setText(Charsets.formatMiles(distance));
                                        }
                                    }
                                } else {
                                    fileRowHolder.dateView.setText("");
                                }
                            }
                            break;
                            case 4:
                            case 5: {
                                // Name modes show the description's name in the sort-info label.
                                CacheEntry description = cursor.getDescription();
                                fileRowHolder.dateView.setText(description.getName());
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }

                break;
            }
            case 2: {
                ClusterItem entry;
                Short state;
                MediaCursor fileCursor;
                DetailRowHolder listRowHolder = (DetailRowHolder) holder;
                // Detail rows read the same two cursor columns as compact rows, and a position
                // past the cursor gives null entry and state.
                if (cursor.moveToPosition(position)) {
                    entry = cursor.getNodeObjectKey();
                    state = cursor.getDescriptionType();
                } else {
                    entry = null;
                    state = null;
                }

                bindThumbnail(listRowHolder.thumbnailView, entry);
                setSelectedVisibility(listRowHolder.selectedOverlay, entry);
                // Detail rows use dispatchClick and dispatchLongClick, while compact rows use the
                // item variants, and both send the same arguments to the listeners.
                listRowHolder.itemView.setOnClickListener((view) -> dispatchClick(entry, state, view));
                listRowHolder.itemView.setOnLongClickListener((view) -> dispatchLongClick(entry, view));

                // star indicator
                if (entry == null) {
                    listRowHolder.starView.setVisibility(View.INVISIBLE);
                } else {
                    if (state != null && state == 5) {
                        listRowHolder.starView.setVisibility(View.VISIBLE);
                    } else {
                        listRowHolder.starView.setVisibility(View.INVISIBLE);
                    }
                }

                // file name
                CacheEntry description;
                if (entry == null) {
                    listRowHolder.nameView.setText("");
                    description = null;
                } else {
                    // The description is fetched only for a real entry and reused by the date
                    // block below, which runs under the same non-null entry check.
                    description = cursor.getDescription();
                    listRowHolder.nameView.setText(description.getName());
                    // With boldText on, only the column matching sortMode is bold: the name for
                    // modes 4 and 5, date and time for 0 and 1, and distance for 2 and 3. Both
                    // branches set a typeface explicitly because recycled views keep the previous
                    // one.
                    if (!boldText) {
                        listRowHolder.nameView.setTypeface(null, Typeface.NORMAL);
                    } else {
                        switch (sortMode) {
                            case 4:
                            case 5:
                                listRowHolder.nameView.setTypeface(null, Typeface.BOLD);
                                break;
                            default:
                                listRowHolder.nameView.setTypeface(null, Typeface.NORMAL);
                                break;
                        }
                    }
                }

                // date and time
                if (entry == null) {
                    listRowHolder.dateView.setText("");
                    listRowHolder.timeView.setText("");
                } else {
                    Date date;
                    int color;
                    // Same type dispatch and enabled coloring as compact rows, but detail rows
                    // always show the date, whatever boldText is.
                    switch (description.getType()) {
                        case 3: {
                            PhotoDescription descr = (PhotoDescription) description;
                            color = descr.isEnabled() ? 0xFFFFA500 : 0xFFFFFFFF;
                            date = descr.getDate(timeZone);
                        }
                        break;
                        case 5: {
                            VideoDescription descr = (VideoDescription) description;
                            color = descr.isEnabled() ? 0xFFFFA500 : 0xFFFFFFFF;
                            date = descr.getDate(timeZone);
                        }
                        break;
                        default:
                            date = null;
                            color = 0xFFFFFFFF;
                    }
                    listRowHolder.dateView.setTextColor(color);

                    if (date != null) {
                        listRowHolder.dateView.setText(dateFormat.format(date) + " " + timeFormat.format(date));
                    } else {
                        listRowHolder.dateView.setText(StringRes.unknownDate);
                    }
                    if (!boldText) {
                        listRowHolder.dateView.setTypeface(null, Typeface.NORMAL);
                    } else {
                        switch (sortMode) {
                            case 0:
                            case 1:
                                listRowHolder.dateView.setTypeface(null, Typeface.BOLD);
                                break;
                            default:
                                listRowHolder.dateView.setTypeface(null, Typeface.NORMAL);
                                break;
                        }
                    }

                    if (date != null) {
                        // Safe to dereference because a DetailRowHolder exists only when viewType
                        // is 2, and setViewType(2) assigns providerHelper.
                        listRowHolder.timeView.setText(providerHelper.format(date));
                    } else {
                        listRowHolder.timeView.setText(StringRes.unknownDate);
                    }
                    if (!boldText) {
                        listRowHolder.timeView.setTypeface(null, Typeface.NORMAL);
                    } else {
                        switch (sortMode) {
                            case 0:
                            case 1:
                                listRowHolder.timeView.setTypeface(null, Typeface.BOLD);
                                break;
                            default:
                                listRowHolder.timeView.setTypeface(null, Typeface.NORMAL);
                                break;
                        }
                    }
                }

                // place
                listRowHolder.placeView.setAlpha(1f);
                // No place is shown for a blank row or a type 5 row. The dimmed unknown-place
                // alpha is set back to full just above, so a recycled row starts undimmed.
                if (entry == null || (state != null && state == 5)) {
                    listRowHolder.placeView.setText("");
                } else {
                    // Opens a fresh query per bind to read place and country from its first row,
                    // and closes it before the text is built.
                    fileCursor = dataSource.queryObjectByKey(entry);

                    String location;
                    String country;
                    if (fileCursor.moveToFirst()) {
                        location = fileCursor.getPlace();
                        country = fileCursor.getCountry();
                    } else {
                        location = null;
                        country = null;
                    }
                    fileCursor.close();

                    // Both null shows the dimmed unknown-place text, and both non-empty shows
                    // "place, country". Only one present, with the other null, shows that one.
                    // Every other mix is blank, for example an empty place with country "X",
                    // because the place is not null.
                    if (location == null && country == null) {
                        listRowHolder.placeView.setText(StringRes.unknownPlace);
                        listRowHolder.placeView.setAlpha(0.6f);
                    } else if (location != null && !location.equals("") && country != null && !country.equals("")) {
                        listRowHolder.placeView.setText(location + ", " + country);
                    } else if (location == null && country != null && !country.equals("")) {
                        listRowHolder.placeView.setText(country);
                    } else if (location != null && !location.equals("") && country == null) {
                        listRowHolder.placeView.setText(location);
                    } else {
                        listRowHolder.placeView.setText("");
                    }
                }

                // distance
                if (entry == null) {
                    listRowHolder.distanceView.setText("");
                } else {
                    double distance;
                    GeoPoint2 latLng = cursor.getLatLng();
                    // The distance uses the bound cursor row's coordinates and needs both them and
                    // the anchor. If either is missing, the text is empty.
                    if (anchorLocation != null && latLng != null) {
                        if (metricUnits) {
                            distance = GeoPoint2.distance(latLng, anchorLocation);
                            listRowHolder.distanceView.setText(Charsets.formatMeters(distance));
                        } else {
                            distance = GeoPoint2.distanceMiles(latLng, anchorLocation);
                            listRowHolder.distanceView.setText(Charsets.formatMiles(distance));
                        }
                    } else {
                        listRowHolder.distanceView.setText("");
                    }
                }

                // Applied even to blank rows, so the distance typeface always follows the current
                // boldText and sortMode.
                if (!boldText) {
                    listRowHolder.distanceView.setTypeface(null, Typeface.NORMAL);
                } else {
                    switch (sortMode) {
                        case 2:
                        case 3:
                            listRowHolder.distanceView.setTypeface(null, Typeface.BOLD);
                            break;
                        default:
                            listRowHolder.distanceView.setTypeface(null, Typeface.NORMAL);
                            break;
                    }
                }

                break;
            }
            case 3: {
                ClusterItem entry;
                Short state;
                // Tiles leave overlay and star handling to the holder. Its click listeners were
                // attached once at creation, so it must remember the bound entry and state.
                ImageRowHolder imageRowHolder = (ImageRowHolder) holder;
                if (cursor.moveToPosition(position)) {
                    entry = cursor.getNodeObjectKey();
                    state = cursor.getDescriptionType();
                } else {
                    entry = null;
                    state = null;
                }

                imageRowHolder.setEntry(entry);
                imageRowHolder.setState(state);
                // Goes through the static accessor because the tile holder keeps its thumbnail
                // view private.
                bindThumbnail(ImageRowHolder.getThumbnailView(imageRowHolder), entry);

                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type other than 2 and 3, including 1, inflates the compact file row.
        switch (viewType) {
            default: {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.fileRow, parent, false);
                ViewGroup.LayoutParams params = rowView.getLayoutParams();
                // Only the row height is forced to iconSize, and the width stays as the layout
                // gives it.
                params.height = iconSize;

                return new FileRowHolder(rowView);
            }
            case 2: {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.detailRow, parent, false);

                // In detail rows the thumbnail and the selection overlay are both made iconSize
                // squares, so the overlay covers exactly the thumbnail.
                View view = rowView.findViewById(IdRes.thumbnail);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = params.width = iconSize;

                view = rowView.findViewById(IdRes.selected);
                params = view.getLayoutParams();
                params.height = params.width = iconSize;

                return new DetailRowHolder(rowView);
            }
            case 3: {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.imageRow, parent, false);
                ViewGroup.LayoutParams params = rowView.getLayoutParams();
                params.height = iconSize;

                // Each new tile gets a grey with equal channels from 0 to 49 at alpha 0x50. The
                // shade belongs to the holder, so it moves with the holder when it is recycled to
                // other positions.
                int col = random.nextInt(50);
                rowView.setBackgroundColor(Color.argb(0x50, col, col, col));

                return new ImageRowHolder(rowView, clickListener, longClickListener, this);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Unbinding the thumbnail from the registry when a holder is recycled mirrors
        // bindThumbnail for each of the three holder types.
        switch (holder.getItemViewType()) {
            case 1:
                FileRowHolder fileHolder = (FileRowHolder) holder;
                thumbnailLoader.unbindTarget(fileHolder.thumbnailView);
                break;
            case 2:
                DetailRowHolder listHolder = (DetailRowHolder) holder;
                thumbnailLoader.unbindTarget(listHolder.thumbnailView);
                break;
            case 3:
                ImageRowHolder imageHolder = (ImageRowHolder) holder;
                thumbnailLoader.unbindTarget(ImageRowHolder.getThumbnailView(imageHolder));
                break;
        }
    }

    //
    // datasource
    //

    public void swapCursor(MediaCursor cursor) {
        // The old cursor is closed here, so callers must not keep using it. Nothing is redrawn,
        // and the selection set is kept.
        if (this.cursor != null) {
            this.cursor.close();
        }
        this.cursor = cursor;
        if (cursor == null) {
            itemCount = 0;
        } else {
            itemCount = cursor.getCount();
        }

        // Cached origins are indexed by position, which now refers to other rows, so the cache is
        // cleared.
        originCache.clear();
    }

    @Override
    public HashSet<ClusterItem> getSelectedItems() {
        // Returns the live set itself, so changes the caller makes alter this adapter's selection.
        return selectedEntries;
    }

    @Override
    public void selectAll() {
        if (cursor == null) {
            return;
        }
        // Starting before the first row makes the loop visit every row, including row 0. The
        // cursor ends past the last row, which is harmless because binds reposition it.
        cursor.moveToPosition(-1);
        ClusterItem entry;
        while (cursor.moveToNext()) {
            entry = cursor.getNodeObjectKey();
            selectedEntries.add(entry);
        }
        // Redraws every row so that overlays pick up the new selection.
        notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        selectedEntries.clear();
        // Redrawing is needed because the overlays were set at bind time and do not follow the set
        // on their own.
        notifyDataSetChanged();
    }

    @Override
    public boolean isSelected(ClusterItem entry) {
        return selectedEntries.contains(entry);
    }

    @Override
    public int getSelectedCount() {
        return selectedEntries.size();
    }

    //
    // view holders
    //

    static class DetailRowHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final ImageView smbIcon;
        final ImageView contentIcon;
        final ImageView dropboxIcon;
        final ImageView gdriveIcon;
        final ImageView onedriveIcon;
        final ImageView ftpIcon;
        final TextView placeView;
        final TextView distanceView;
        final TextView nameView;
        final TextView dateView;
        final TextView timeView;
        final View selectedOverlay;
        final ImageView starView;
        final View itemView;

        /**
         * Looks up every child view once, so binding only sets their state. The text fields cover
         * the name, date, time, place and distance columns.
         */
        DetailRowHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbnailView = itemView.findViewById(IdRes.thumbnail);
            starView = itemView.findViewById(IdRes.star);
            selectedOverlay = itemView.findViewById(IdRes.selected);
            nameView = itemView.findViewById(IdRes.name);
            dateView = itemView.findViewById(IdRes.date);
            timeView = itemView.findViewById(IdRes.time);
            placeView = itemView.findViewById(IdRes.place);
            distanceView = itemView.findViewById(IdRes.distance);
            smbIcon = itemView.findViewById(IdRes.smbIcon);
            contentIcon = itemView.findViewById(IdRes.contentIcon);
            dropboxIcon = itemView.findViewById(IdRes.dropboxIcon);
            gdriveIcon = itemView.findViewById(IdRes.gdriveIcon);
            onedriveIcon = itemView.findViewById(IdRes.onedriveIcon);
            ftpIcon = itemView.findViewById(IdRes.ftpIcon);
        }

    }

    /**
     * Holder for the compact row, whose sort-info text is kept in dateView.
     */
    static class FileRowHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final ImageView smbIcon;
        final ImageView contentIcon;
        final ImageView dropboxIcon;
        final ImageView gdriveIcon;
        final ImageView onedriveIcon;
        final ImageView ftpIcon;
        final ImageView checkView;
        final TextView dateView;
        final View selectedOverlay;
        final ImageView starView;
        final View itemView;

        FileRowHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbnailView = itemView.findViewById(IdRes.thumbnail);
            smbIcon = itemView.findViewById(IdRes.smbIcon);
            contentIcon = itemView.findViewById(IdRes.contentIcon);
            dropboxIcon = itemView.findViewById(IdRes.dropboxIcon);
            gdriveIcon = itemView.findViewById(IdRes.gdriveIcon);
            onedriveIcon = itemView.findViewById(IdRes.onedriveIcon);
            ftpIcon = itemView.findViewById(IdRes.ftpIcon);
            checkView = itemView.findViewById(IdRes.check);
            // dateView is the sort-info view. Depending on sortMode it shows a date, a distance or
            // a name.
            dateView = itemView.findViewById(IdRes.sortInfo);
            selectedOverlay = itemView.findViewById(IdRes.selected);
            starView = itemView.findViewById(IdRes.star);
        }

    }

    /**
     * Acts as its own click and long-click listener, registered once at creation. Taps report the
     * entry and state last stored by setEntry and setState, together with the adapter as
     * SelectionController.
     */
    static class ImageRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final ImageView thumbnailView;
        private final ImageView starView;
        private final View overlayView;

        private final ItemClickListener clickListener;
        private final ItemLongClickListener longClickListener;
        private final SelectionController selectionController;

        private ClusterItem selectedEntry;
        private Short selectedState;

        ImageRowHolder(View rowView, ItemClickListener clickListener, ItemLongClickListener longClickListener, SelectionController selectionController) {
            super(rowView);

            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.selectionController = selectionController;

            thumbnailView = rowView.findViewById(IdRes.thumbnail);
            starView = rowView.findViewById(IdRes.star);
            overlayView = rowView.findViewById(IdRes.selected);

            rowView.setOnClickListener(this);
            rowView.setOnLongClickListener(this);
        }

        /**
         * Static so the adapter can reach the private thumbnail view for binding and unbinding.
         */
        static ImageView getThumbnailView(ImageRowHolder imageRowHolder) {
            return imageRowHolder.thumbnailView;
        }

        /**
         * Stores the entry for later taps and shows the overlay only if the controller reports the
         * entry as selected. A null entry always hides it.
         */
        void setEntry(ClusterItem entry) {
            this.selectedEntry = entry;
            if (entry == null || !selectionController.isSelected(entry)) {
                overlayView.setVisibility(View.INVISIBLE);
            } else {
                overlayView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the star only for state 5. A null state, from a row past the cursor, hides it.
         */
        void setState(Short state) {
            this.selectedState = state;
            // star indicator
            if (state == null || state != 5) {
                starView.setVisibility(View.INVISIBLE);
            } else {
                starView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onClick(View view) {
            // May forward a null entry and state when the tile was bound past the end of the
            // cursor.
            clickListener.onItemClick(view, selectionController, selectedEntry, selectedState);
        }

        @Override
        public boolean onLongClick(View view) {
            // The listener's result goes back to the view to report whether the long press was
            // consumed.
            return longClickListener.onItemLongClick(view, selectionController, selectedEntry);
        }
    }

}
