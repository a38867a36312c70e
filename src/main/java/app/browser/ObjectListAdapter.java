/*
 * Flattens a list of folders into RecyclerView rows and binds each row to one of four layouts.
 * View mode 3 shows folder rows only; other modes show each folder followed by one row per object
 * it contains. Binding fills a row with counts, the distance tracked in the folder's time range, a
 * time-zone label, a flag or storage icon, and a thumbnail that an ImageViewRegistry receives from
 * the ObjectDatabase. The same row list answers fast-scroller and range queries: section names,
 * place and label lookups, date ranges and a binary search by date. A set of selected objects is
 * kept beside the rows, and binding reads it to draw check marks; updateItems replaces the rows
 * and sends fine-grained change notices when the folder list is unchanged.
 */
package app.browser;

import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;

import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.clock.RecordStore;
import app.dialogs.InAppProductsDialog;
import app.ui.TimeZoneFormat;
import app.browser2.FileUtils;
import app.browser2.ItemListener;
import app.browser2.DateRangeSource;
import app.browser2.ItemLabeler;
import app.browser2.PlaceName;
import app.browser2.PlaceSource;
import app.filelist.SelectionController;
import app.filelist.RangeItemSource;
import app.filelist.ImageViewRegistry;
import app.filelist.ItemClickListener;
import app.filelist.ItemLongClickListener;
import app.filelist.PhotoFolder;

import app.util.Charsets;

import eu.brisario.photomap.FolderMenuActions;
import eu.brisario.photomap.R;

import time.DateRange;
import app.period.DateRangeFilter;

import items.ListItem;

import cluster.ClusterItem;

import app.date.DateCodec;
import app.date.DateFilter;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class ObjectListAdapter extends RecyclerView.Adapter implements SelectionController, PlaceSource, FastScrollRecyclerView.SectionedAdapter, RangeItemSource, DateRangeSource, ItemLabeler {

    private final AppCompatActivity activity;
    private final ObjectDatabase repository;
    private final RecordStore recordStore;
    /**
     * Flattened rows as Item objects; indexes here are adapter positions. Only setItems rebuilds
     * this list, and it always clears it first.
     */
    private final List items = new ArrayList();
    private final ItemListener itemListener;
    private final ItemClickListener itemClickListener;
    private final ItemLongClickListener itemLongClickListener;
    private final boolean hideDimming;
    private final boolean useImperial;
    private final ImageViewRegistry thumbnailLoader;
    private final FolderBinder folderBinder;
    /**
     * Drawn from on every bind, for folder dimming and object row background shades, so the same
     * row can look different each time it is rebound.
     */
    private final Random random = new Random();
    /**
     * Selected objects. setItems never touches this set, so a selection survives updateItems;
     * getSelectedItems hands out this set itself.
     */
    private final Set selectedObjects = new HashSet();
    /**
     * These three heights are applied as layout heights in onCreateViewHolder: big and small to
     * object cells, ads to the picture inside mode 3 folder rows.
     */
    private final int adsHeight;
    private final int bigHeight;
    private final int smallHeight;
    /**
     * Read by setItems and getItemViewType: 3 means folder rows only with the ads layout, 1 gives
     * big object cells, any other mode gives small ones. updateItems treats changes between 2 and
     * 3 specially.
     */
    private int viewMode;
    /**
     * Used to read object dates and folder time ranges, and compared against each folder's own
     * zone; updateItems replaces it.
     */
    private TimeZone timeZone;

    /**
     * setItems runs last because it reads viewMode, which must already be set. The handler is
     * shared by the thumbnail registry and the folder binder.
     */
    public ObjectListAdapter(AppCompatActivity activity, Handler handler, ObjectDatabase repository, RecordStore recordStore, List items, int viewMode, TimeZone timeZone, ItemListener itemListener, ItemClickListener itemClickListener, ItemLongClickListener itemLongClickListener, boolean hideDimming, boolean useImperial, int smallHeight, int bigHeight, int adsHeight) {
        this.activity = activity;
        this.repository = repository;
        this.recordStore = recordStore;
        this.viewMode = viewMode;
        this.timeZone = timeZone;
        this.itemListener = itemListener;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.hideDimming = hideDimming;
        this.useImperial = useImperial;
        this.smallHeight = smallHeight;
        this.bigHeight = bigHeight;
        this.adsHeight = adsHeight;
        thumbnailLoader = new ImageViewRegistry(handler);
        // The binder receives the time zone given here.
        folderBinder = new FolderBinder(activity, handler, repository, timeZone);
        setItems(items);
    }

    /**
     * Looks the object up by key and takes the date of the first cursor row, read in the adapter's
     * time zone, as epoch milliseconds. Returns null when no row matches or the row has no date;
     * the cursor is closed on both paths. Each call is a database query, so sortKey, findPosition
     * and rangeAt query once per row they inspect.
     */
    private Long lastModified(ClusterItem object) {
        Long time = null;
        MediaCursor objectCursor = repository.queryObjectByKey(object);
        if (objectCursor.moveToFirst()) {
            Date date = objectCursor.getDate(timeZone);
            if (date != null) {
                time = date.getTime();
            }
        }
        objectCursor.close();
        return time;
    }

    /**
     * Returns a drawable id for the folder's country flag, or 0 when there is none. Type 3 folders
     * look up their whole name; other types use the text before the first comma, so "A, B" looks
     * up "A". A name made only of commas splits into no parts and yields null. The code is
     * lower-cased and '-' becomes '_', so "AB-CD" asks for flag_ab_cd; getIdentifier returns 0
     * when no such drawable exists.
     */
    private int flagResourceId(ListItem folder) {
        String path = folder.getName();
        String country;
        if (folder.getType() == 3) {
            country = repository.getCountryCode(path);
        } else {
            String[] parts = path.split(",");
            if (parts.length > 0) {
                country = repository.getCountryCode(parts[0]);
            } else {
                country = null;
            }
        }
        if (country == null) {
            return 0;
        } else {
            return activity.getResources().getIdentifier("flag_" + country.toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());
        }
    }

    /**
     * Maps a path prefix to a storage icon, checking prefixes in the order written so the first
     * match wins; any other path gives 0, which bindItem treats as having no icon.
     */
    static int storageIconFor(String path) {
        int iconId;
        if (path.startsWith("content")) {
            iconId = R.drawable.storage_sd;
        } else if (path.startsWith("smb")) {
            iconId = R.drawable.storage_smb;
        } else if (path.startsWith("dbx")) {
            iconId = R.drawable.storage_dropbox;
        } else if (path.startsWith("gdrive")) {
            iconId = R.drawable.storage_google_drive;
        } else if (path.startsWith("onedrv")) {
            iconId = R.drawable.storage_one_drive;
        } else if (path.startsWith("ftp")) {
            iconId = R.drawable.storage_ftp;
        } else {
            iconId = 0;
        }
        return iconId;
    }

    /**
     * Key for findPosition's binary search, in epoch milliseconds. Type 14 folders use the date
     * decoded from their DateFilter, type 20 the end of their range, types 15 to 17 the Date held
     * as filter; object rows use the object's date. Every other case is null, which the search
     * treats as lying before the target.
     */
    private Long sortKey(Item item) {
        Long key;
        switch (item.viewType) {
            case Item.TYPE_FOLDER:
                ListItem folder = item.folder;
                switch (folder.getType()) {
                    case 14:
                        Date date = DateCodec.toDate((DateFilter) folder.getFilter());
                        if (date != null) {
                            key = date.getTime();
                        } else {
                            key = null;
                        }
                        break;
                    case 20:
                        key = ((DateRangeFilter) folder.getFilter()).getRange().getEnd();
                        break;
                    case 15:
                    case 16:
                    case 17:
                        key = ((Date) folder.getFilter()).getTime();
                        break;
                    default:
                        key = null;
                }
                break;
            case Item.TYPE_OBJECT:
                key = lastModified(item.object);
                break;
            default:
                key = null;
        }
        return key;
    }

    /**
     * Casts the folder to PhotoFolder and opens the photo map for it; a folder of another class
     * makes the cast throw ClassCastException.
     */
    private void showObjectDetails(ListItem listItem, View v) {
        PhotoFolder photoFolder = (PhotoFolder) listItem;
        FolderMenuActions.openPhotoMap(activity, photoFolder);
    }

    private void showFolderDetails(ListItem listItem, View v) {
        PhotoFolder photoFolder = (PhotoFolder) listItem;
        FolderMenuActions.openPhotoMap(activity, photoFolder);
    }

    /**
     * Opens the time-zone dialog for the folder; bound to the time-zone label.
     */
    private void showFolderMenu(ListItem listItem, View v) {
        FolderMenuActions.showTimeZoneDialog(activity, listItem);
    }

    /**
     * Tap on a folder row: a dimmed row opens the purchase dialog, any other row is passed to the
     * item listener.
     */
    private void onPurchaseOrShow(boolean dimmed, Item item, View v) {
        if (dimmed) {
            showPurchaseDialog();
        } else {
            itemListener.onItemClick(activity, item.folder);
        }
    }

    /**
     * Long press on a folder row; returning true marks the gesture as handled, whichever branch
     * runs.
     */
    private boolean onItemLongPress(boolean dimmed, Item item, boolean hasPhotos, View v) {
        if (dimmed) {
            showPurchaseDialog();
        } else {
            itemListener.onItemLongClick(activity, item.folder, hasPhotos, timeZone, v);
        }
        return true;
    }

    /**
     * Bound to the popup button: a dimmed row opens the purchase dialog, otherwise the listener's
     * onItemLongClick receives the folder, the hasPhotos flag, the current time zone and the
     * button as anchor.
     */
    private void onItemClick(boolean dimmed, Item item, boolean hasPhotos, View v) {
        if (dimmed) {
            showPurchaseDialog();
        } else {
            itemListener.onItemLongClick(activity, item.folder, hasPhotos, timeZone, v);
        }
    }

    /**
     * Tap on an object row; the adapter is passed as the listener's second argument, the same
     * object that tracks selection.
     */
    private void showItemMenu(Item item, View v) {
        itemClickListener.onItemClick(v, this, item.object, null);
    }

    private boolean onItemMenuLongPress(Item item, View v) {
        return itemLongClickListener.onItemLongClick(v, this, item.object);
    }

    /**
     * The dialog cannot be dismissed by back press or an outside tap; it is shown under a fixed
     * fragment tag.
     */
    private void showPurchaseDialog() {
        DialogFragment dialog = InAppProductsDialog.newInstance();
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "Purchase Dialog");
    }

    /**
     * Rebuilds the row list from the given folders. In mode 3 each folder is one row. In any other
     * mode each folder row is followed by one row per object, and each object row keeps its
     * folder. Example: folder A with objects a1, a2 and folder B with null items give rows A, a1,
     * a2, B.
     */
    private void setItems(List items) {
        this.items.clear();
        if (viewMode == 3) {
            Iterator i = items.iterator();
            while (i.hasNext()) {
                ListItem folder = (ListItem) i.next();
                this.items.add(new Item(folder));
            }
        } else {
            Iterator i = items.iterator();
            while (i.hasNext()) {
                ListItem folder = (ListItem) i.next();
                this.items.add(new Item(folder));
                if (folder.getItems() != null) {
                    Iterator j = folder.getItems().iterator();
                    while (j.hasNext()) {
                        ClusterItem object = (ClusterItem) j.next();
                        this.items.add(new Item(object, folder));
                    }
                }
            }
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Resets the folder binder first, and every branch below sets each view's visibility, because
     * recycled holders keep whatever a previous bind left on them.
     */
    public void bindItem(ViewHolder holder, int position) {
        folderBinder.reset(holder);
        Item item = (Item) items.get(position);

        switch (item.viewType) {
            case Item.TYPE_FOLDER:
                ListItem folder = item.folder;
                int type = folder.getType();
                holder.nameView.setText(folder.getName());
                // Type 19 folders show no count.
                if (type == 19) {
                    holder.sizeView.setVisibility(View.GONE);
                } else {
                    holder.sizeView.setVisibility(View.VISIBLE);
                    holder.sizeView.setText(Integer.toString(folder.getCount()));
                }
                // Count of items without geotags; for a count of 10 with 7 geotagged it shows 3.
                // Zero or a negative result hides the view.
                int nonGeo = folder.getCount() - folder.getGeoCount();
                if (nonGeo <= 0) {
                    holder.nonGeoView.setVisibility(View.GONE);
                } else {
                    holder.nonGeoView.setVisibility(View.VISIBLE);
                    holder.nonGeoView.setText(Integer.toString(nonGeo));
                }

                // Null when the folder yields no time range, which hides the distance below.
                DateRange range = FileUtils.getTimeRange(folder, timeZone);

                Double trackedDistance = null;
                int visibility;
                // An IOException leaves trackedDistance null, so the distance is hidden for that
                // row.
                if (recordStore == null || range == null) {
                    // Without a store or a range the distance stays hidden and trackedDistance
                    // stays null, so the map button then depends on geotagged items alone.
                    visibility = View.GONE;
                } else {
                    try {
                        trackedDistance = recordStore.trackedDistance(range.getStart(), range.getEnd());
                    } catch (IOException e) {
                        // ignore
                    }
                    // Hidden unless a distance came back.
                    visibility = View.GONE;
                    if (trackedDistance != null) {
                        if (useImperial) {
                            // Converts metres to miles: 1000 m gives about 0.621 mi.
                            holder.distanceView.setText(Charsets.formatMiles(trackedDistance * 0.000621371));
                        } else {
                            holder.distanceView.setText(Charsets.formatMeters(trackedDistance));
                        }
                        visibility = View.VISIBLE;
                        // Tapping the distance opens the folder on the photo map.
                        holder.distanceView.setOnClickListener(v -> showObjectDetails(folder, v));
                    }
                }
                holder.distanceView.setVisibility(visibility);

                // Only the ads layout has a map button; in the flow layout this field is null and
                // the step is skipped.
                if (holder.mapButtonView != null) {
                    // Hidden when there is neither a tracked distance nor any geotagged item;
                    // otherwise it opens the photo map.
                    if (trackedDistance == null && folder.getGeoCount() == 0) {
                        holder.mapButtonView.setVisibility(View.GONE);
                    } else {
                        holder.mapButtonView.setOnClickListener(v -> showFolderDetails(folder, v));
                        holder.mapButtonView.setVisibility(View.VISIBLE);
                    }
                }

                // Hidden unless the folder carries its own time zone whose name differs from the
                // adapter's zone.
                visibility = View.GONE;
                TimeZone folderTimeZone = FileUtils.getItemTimeZone(folder);
                if (folderTimeZone != null && !TimeZoneFormat.getName(folderTimeZone).equals(TimeZoneFormat.getName(timeZone))) {
                    // Midpoint of the folder's range: a range from 1000 to 3000 ms gives 2000, and
                    // the zone is formatted at that instant.
                    Date date = new Date((range.getStart() + range.getEnd()) / 2);
                    holder.timezoneView.setText(TimeZoneFormat.format(folderTimeZone, date));
                    visibility = View.VISIBLE;
                    holder.timezoneView.setOnClickListener(v -> showFolderMenu(folder, v));
                }
                holder.timezoneView.setVisibility(visibility);
                // Folders reporting duplicates get a "!" marker.
                if (folder.hasDuplicates()) {
                    holder.duplicateView.setVisibility(View.VISIBLE);
                    holder.duplicateView.setText("!");
                } else {
                    holder.duplicateView.setVisibility(View.GONE);
                }

                // Only ads rows get a cover here, since the flow layout has no picture view. Type
                // 19 folders are unbound from the registry and shown with a fixed folder icon; any
                // other folder is bound first, its old image is cleared, and the cover is
                // requested through the registry.
                switch (holder.itemViewType) {
                    case ViewHolder.TYPE_ADS:
                        if (type == 19) {
                            thumbnailLoader.unbindTarget(holder.pictureView);
                            holder.pictureView.setImageResource(R.drawable.object_folder_dir);
                        } else {
                            thumbnailLoader.bindTarget(holder.pictureView, item.folder);
                            holder.pictureView.setImageBitmap(null);
                            repository.requestCover(item.folder, thumbnailLoader);
                        }
                        break;
                }

                // INVISIBLE keeps the icon's space in the row. Types 2 and 3 get a flag; types 1
                // and 19 get a storage icon from the path held as filter; others get nothing.
                visibility = View.INVISIBLE;
                if (type != 1 && type != 19) {
                    if (type == 3 || type == 2) {
                        int flagIconId = flagResourceId(folder);
                        if (flagIconId > 0) {
                            holder.locationView.setImageResource(flagIconId);
                            ViewGroup.LayoutParams params = holder.locationView.getLayoutParams();
                            // Square of 40 dp in pixels: at density 2.0 both sides become 80. The
                            // shared layout params are written in both icon branches, so a
                            // recycled view never keeps the other branch's size.
                            params.height = params.width = (int) (activity.getResources().getDisplayMetrics().density * 40.0f);
                            visibility = View.VISIBLE;
                        }
                    }
                } else if (folder.getFilter() != null) {
                    int storageIconId = storageIconFor((String) folder.getFilter());
                    if (storageIconId > 0) {
                        holder.locationView.setImageResource(storageIconId);
                        ViewGroup.LayoutParams params = holder.locationView.getLayoutParams();
                        // Storage icons use their own size, undoing any flag size left by an
                        // earlier bind.
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        visibility = View.VISIBLE;
                    }
                }
                holder.locationView.setVisibility(visibility);

                // randomly dimmed entries open the purchase dialog instead
                boolean dimmed = !hideDimming && (type == 18 || type == 19 && !folder.getName().equals("..")) && random.nextInt(3) == 0;

                // dimmed needs hideDimming off and either type 18 or a type 19 folder not named
                // "..", since && binds tighter than ||; then nextInt(3) == 0 passes one time in
                // three. The picture fades to 30% alpha and the pro badge appears; both views may
                // be null in layouts that lack them.
                if (dimmed) {
                    if (holder.pictureView != null) {
                        holder.pictureView.setAlpha(0.3f);
                    }
                    if (holder.proView != null) {
                        holder.proView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.pictureView != null) {
                        holder.pictureView.setAlpha(1.0f);
                    }
                    if (holder.proView != null) {
                        holder.proView.setVisibility(View.GONE);
                    }
                }

                // The listeners capture this bind's dimmed and item values; the next bind replaces
                // them.
                holder.itemView.setOnClickListener(v -> onPurchaseOrShow(dimmed, item, v));
                // A folder counts as having photos if it has geotagged items or a nonzero tracked
                // distance.
                boolean hasPhotos = (folder.getGeoCount() != 0) || (trackedDistance != null && trackedDistance != 0.0);
                // With hasPhotos, a geotag count of 0 and a distance of 0.0 or null gives false.
                holder.itemView.setOnLongClickListener(v -> onItemLongPress(dimmed, item, hasPhotos, v));
                // The popup button opens the listener's menu with the same dimming rule as the
                // row.
                holder.popupView.setOnClickListener(v -> onItemClick(dimmed, item, hasPhotos, v));
                break;
            case Item.TYPE_OBJECT:
                // The view is bound to this object before its image is cleared and the preview is
                // requested, so the preview arrives through the registry for this object.
                thumbnailLoader.bindTarget(holder.pictureView, item.object);
                holder.pictureView.setImageBitmap(null);
                repository.loadPreviewAsync(item.object, thumbnailLoader);
                // select and deselect send no notice, so the check mark follows the set only when
                // this row is next bound.
                holder.checkedView.setVisibility(selectedObjects.contains(item.object) ? View.VISIBLE : View.INVISIBLE);
                holder.videoView.setVisibility(View.INVISIBLE);

                // The big layout has badge, storage and text views, which object rows keep hidden;
                // the small layout lacks them.
                switch (holder.itemViewType) {
                    case ViewHolder.TYPE_BIG:
                        holder.locationBadgeView.setVisibility(View.INVISIBLE);
                        holder.locationView.setVisibility(View.INVISIBLE);
                        holder.nameView.setVisibility(View.INVISIBLE);
                        break;
                }

                holder.itemView.setOnClickListener(v -> showItemMenu(item, v));
                holder.itemView.setOnLongClickListener(v -> onItemMenuLongPress(item, v));

                // d runs from 0 to 49, and alpha 80 of 255 gives a faint dark grey shade that
                // varies on each bind.
                int d = random.nextInt(50);
                holder.itemView.setBackgroundColor(Color.argb(80, d, d, d));
                // The binder receives the object together with its folder.
                folderBinder.bind(holder, item.folder, item.object);
                break;
            default:
                throw new RuntimeException("Unknown view type " + item.viewType + ".");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        ViewGroup.LayoutParams params;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ViewHolder.TYPE_FLOW:
                v = inflater.inflate(R.layout.view_category, parent, false);
                break;
            case ViewHolder.TYPE_BIG:
                v = inflater.inflate(R.layout.view_object_of_category_big, parent, false);
                params = v.getLayoutParams();
                ((GridLayoutManager.LayoutParams) params).height = bigHeight;
                break;
            case ViewHolder.TYPE_SMALL:
                v = inflater.inflate(R.layout.view_object_of_category_small, parent, false);
                params = v.getLayoutParams();
                ((GridLayoutManager.LayoutParams) params).height = smallHeight;
                break;
            case ViewHolder.TYPE_ADS:
                // In the ads layout only the folder picture gets the configured height.
                v = inflater.inflate(R.layout.view_group_pro_ads, parent, false);
                View view = v.findViewById(R.id.folder_picture);
                view.getLayoutParams().height = adsHeight;
                break;
            default:
                throw new RuntimeException("Unknown view type " + viewType + ".");
        }

        return new ViewHolder(v, viewType);
    }

    /**
     * Called when a holder is recycled: detaches its picture from the thumbnail registry and
     * resets the folder binder.
     */
    public void unbindItem(ViewHolder holder) {
        thumbnailLoader.unbindTarget(holder.pictureView);
        folderBinder.reset(holder);
    }

    /**
     * Replaces mode, time zone and rows, then tells the RecyclerView what changed. The old mode
     * and a copy of the old rows are taken first, because setItems clears the list in place.
     * Returns true after a full reset and after collapsing from mode 2 to 3; returns false when
     * only changes or insertions were announced.
     */
    public boolean updateItems(List items, int viewMode, TimeZone timeZone) {
        int oldViewMode = this.viewMode;
        this.viewMode = viewMode;
        this.timeZone = timeZone;
        List oldItems = new ArrayList(this.items);
        setItems(items);

        // In mode 2 each folder row is followed by its object rows; in mode 3 there are folders
        // only. If the folders are unchanged, the object runs between them are reported as removed
        // ranges instead of as a full reset. Each position counts the rows left by the notices
        // before it. Example: old rows F O O F O give changed(0), removed(1, 2), changed(1), then
        // removed(2, 1).
        if (oldViewMode == 2 && viewMode == 3) {
            // Collects the old folder rows, which must equal the new mode 3 list, in order, before
            // ranged removals can describe the change.
            List folders = new ArrayList();
            Iterator i = oldItems.iterator();
            while (i.hasNext()) {
                Item item = (Item) i.next();
                if (item.viewType == Item.TYPE_FOLDER) {
                    folders.add(item);
                }
            }

            if (Item.sameContents(folders, this.items)) {
                Integer rangeStart = null;
                int position = 0;

                i = oldItems.iterator();
                while (i.hasNext()) {
                    Item item = (Item) i.next();

                    if (rangeStart == null) {
                        if (item.viewType == Item.TYPE_FOLDER) {
                            notifyItemChanged(position);
                        } else {
                            rangeStart = Integer.valueOf(position);
                        }
                    } else if (item.viewType == Item.TYPE_FOLDER) {
                        notifyItemRangeRemoved(rangeStart.intValue(), position - rangeStart.intValue());
                        // Rewinds to where the folder sits once the removed rows are gone, so
                        // later positions count only the rows that remain.
                        position = rangeStart.intValue();
                        notifyItemChanged(position);
                        rangeStart = null;
                    }

                    position++;
                }

                // A run of object rows after the last folder still needs its removal notice.
                if (rangeStart != null) {
                    notifyItemRangeRemoved(rangeStart.intValue(), position - rangeStart.intValue());
                }
            } else {
                // Folders differ, so no ranged description fits and everything is rebound.
                notifyDataSetChanged();
            }
            return true;
        } else if (oldViewMode == 3 && viewMode == 2) {
            List folders = new ArrayList();
            Iterator i = this.items.iterator();
            while (i.hasNext()) {
                Item item = (Item) i.next();
                if (item.viewType == Item.TYPE_FOLDER) {
                    folders.add(item);
                }
            }

            // The old mode 3 rows must equal, in order, the folder rows of the new list.
            if (Item.sameContents(oldItems, folders)) {
                Integer rangeStart = null;
                int position = 0;

                i = this.items.iterator();
                while (i.hasNext()) {
                    Item item = (Item) i.next();

                    if (rangeStart == null) {
                        if (item.viewType == Item.TYPE_FOLDER) {
                            notifyItemChanged(position);
                        } else {
                            rangeStart = Integer.valueOf(position);
                        }
                    } else if (item.viewType == Item.TYPE_FOLDER) {
                        notifyItemRangeInserted(rangeStart.intValue(), position - rangeStart.intValue());
                        notifyItemChanged(position);
                        rangeStart = null;
                    }

                    position++;
                }

                if (rangeStart != null) {
                    notifyItemRangeInserted(rangeStart.intValue(), position - rangeStart.intValue());
                }
                return false;
            } else {
                notifyDataSetChanged();
                return true;
            }
        } else if (Item.sameContents(oldItems, this.items)) {
            notifyItemRangeChanged(0, getItemCount());
            return false;
        } else {
            notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedObjects.size();
    }

    /** Object rows follow their folder's items, which the index keeps in date order (mode 1). */
    @Override
    public int getSortMode() {
        return 1;
    }

    @Override
    public boolean isSelected(ClusterItem object) {
        return selectedObjects.contains(object);
    }

    @Override
    public PlaceName getSectionRange(int start, int end) {
        if (start >= 0 && end >= 0 && start < items.size() && end < items.size()) {
            ListItem folder = ((Item) items.get(start)).folder;
            switch (folder.getType()) {
                case 2:
                    String path = folder.getName();
                    int pos = path.indexOf(',');
                    if (pos == -1) {
                        return null;
                    } else {
                        return new PlaceName(path.substring(0, pos), path.substring(pos + 2));
                    }
                case 3:
                    return new PlaceName(folder.getName(), null);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public int findPosition(DateRange range) {
        int min = 0;
        int max = items.size() - 1;
        while (max - min > 0) {
            int i = min + (max - min) / 2;
            Long key = sortKey((Item) items.get(i));
            if (key != null && key >= range.getStart()) {
                max = i;
            } else {
                min = i + 1;
            }
        }
        return min;
    }

    @Override
    public String labelAt(int start, int end) {
        if (start >= 0 && end >= 0 && start < items.size() && end < items.size()) {
            ListItem folder = ((Item) items.get(start)).folder;
            if (folder != null && folder.getType() == 1) {
                return (String) folder.getFilter();
            }
        }
        return null;
    }

    @Override
    public DateRange rangeAt(int start, int end) {
        if (start >= 0 && end >= 0 && start < items.size() && end < items.size()) {
            Item startItem = (Item) items.get(start);
            long startTimestamp;
            switch (startItem.viewType) {
                case Item.TYPE_FOLDER:
                    DateRange startRange = FileUtils.getTimeRange(startItem.folder, timeZone);
                    if (startRange == null) {
                        return null;
                    }
                    startTimestamp = startRange.getStart();
                    break;
                case Item.TYPE_OBJECT:
                    Long date = lastModified(startItem.object);
                    if (date == null) {
                        return null;
                    }
                    startTimestamp = date;
                    break;
                default:
                    return null;
            }

            Item endItem = (Item) items.get(end);
            long endTimestamp;
            switch (endItem.viewType) {
                case Item.TYPE_FOLDER:
                    DateRange endRange = FileUtils.getTimeRange(endItem.folder, timeZone);
                    if (endRange == null) {
                        return null;
                    }
                    endTimestamp = endRange.getEnd();
                    break;
                case Item.TYPE_OBJECT:
                    Long date = lastModified(endItem.object);
                    if (date == null) {
                        return null;
                    }
                    endTimestamp = date;
                    break;
                default:
                    return null;
            }

            return new DateRange(startTimestamp, endTimestamp);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = (Item) items.get(position);
        int type;
        switch (item.viewType) {
            case Item.TYPE_FOLDER:
                if (viewMode == 3) {
                    type = ViewHolder.TYPE_ADS;
                } else {
                    type = ViewHolder.TYPE_FLOW;
                }
                break;
            case Item.TYPE_OBJECT:
                if (viewMode == 1) {
                    type = ViewHolder.TYPE_BIG;
                } else {
                    type = ViewHolder.TYPE_SMALL;
                }
                break;
            default:
                throw new RuntimeException("Unknown item type.");
        }
        return type;
    }

    @Override
    public String getSectionName(int position) {
        ListItem folder = ((Item) items.get(position)).folder;
        if (folder.getType() == 14) {
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            DateFilter filter = (DateFilter) folder.getFilter();
            formatter.setTimeZone(filter.getTimeZone());
            return formatter.format(DateCodec.toDate(filter));
        } else {
            return folder.getName();
        }
    }

    @Override
    public void selectAll() {
        for (Item item : (List<Item>) items) {
            if (item.viewType == Item.TYPE_OBJECT) {
                selectedObjects.add(item.object);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean select(ClusterItem object) {
        return selectedObjects.add(object);
    }

    @Override
    public int findPositionForPath(PlaceName placeName) {
        int p = 0;
        for (Item item : (List<Item>) items) {
            switch (item.folder.getType()) {
                case 2:
                    if (placeName.getPlace() == null) {
                        if (item.folder.getName().startsWith(placeName.getCountry() + ", ")) {
                            return p;
                        }
                    } else {
                        if (item.folder.getName().equals(placeName.getCountry() + ", " + placeName.getPlace())) {
                            return p;
                        }
                    }
                    break;
                case 3:
                    if (item.folder.getName().equals(placeName.getCountry())) {
                        return p;
                    }
                    break;
                default:
                    return 0;
            }
            p++;
        }
        return p;
    }

    @Override
    public List getItemsInRange(int start, int end) {
        if (start >= 0 && end >= 0 && start < items.size() && end < items.size()) {
            List objects = new ArrayList();
            int i = start;
            while (i <= end) {
                Item item = (Item) items.get(i);
                if (item.viewType == Item.TYPE_OBJECT) {
                    objects.add(item.object);
                } else if (viewMode == 3 && item.viewType == Item.TYPE_FOLDER && item.folder != null) {
                    List list = item.folder.getItems();
                    if (list != null) {
                        objects.addAll(list);
                    }
                }
                i = i + 1;
            }
            return objects;
        } else {
            return null;
        }
    }

    @Override
    public int indexOfKey(String key) {
        int p = 0;
        for (Item item : (List<Item>) items) {
            if (item.folder.getType() == 1) {
                if (item.folder.getFilter().equals(key)) {
                    return p;
                }
            } else {
                return 0;
            }
            p++;
        }
        return p;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        unbindItem((ViewHolder) viewHolder);
    }

    @Override
    public void clearSelection() {
        selectedObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public Collection getSelectedItems() {
        return selectedObjects;
    }

    @Override
    public List itemsInRange(int start, int end) {
        if (start >= 0 && end >= 0 && start < items.size() && end < items.size()) {
            List ranges = new ArrayList();
            int i = start;
            while (i <= end) {
                DateRange range = FileUtils.getTimeRange(((Item) items.get(i)).folder, timeZone);
                if (range != null && !ranges.contains(range)) {
                    ranges.add(range);
                }
                i = i + 1;
            }
            return ranges;
        } else {
            return null;
        }
    }

    @Override
    public boolean deselect(ClusterItem object) {
        return selectedObjects.remove(object);
    }

    /**
     * One row: a folder row holds only its folder, while an object row holds the object and the
     * folder it belongs to.
     */
    public final static class Item {
        static final int TYPE_FOLDER = 1;
        static final int TYPE_OBJECT = 2;
        final int viewType;
        private final ListItem folder;
        private final ClusterItem object;

        private Item(ListItem folder) {
            viewType = TYPE_FOLDER;
            this.folder = folder;
            object = null;
        }

        private Item(ClusterItem object, ListItem folder) {
            viewType = TYPE_OBJECT;
            this.folder = folder;
            this.object = object;
        }

        static boolean sameContents(List items1, List items2) {
            return sameContentsInOrder(items1, items2);
        }

        /**
         * Lists of different sizes never match. Folder rows are compared with full equals; object
         * rows only by their object, so the same object under another folder still counts as
         * unchanged.
         */
        private static boolean sameContentsInOrder(List items1, List items2) {
            boolean b;

            if (items1.size() != items2.size()) {
                b = false;
            } else {
                b = true;
                Iterator i = items1.iterator();
                Iterator j = items2.iterator();
                while (i.hasNext()) {
                    Item item1 = (Item) i.next();
                    Item item2 = (Item) j.next();
                    if ((item1.viewType == Item.TYPE_FOLDER && !item1.equals(item2)) || (item1.viewType == Item.TYPE_OBJECT && !item1.object.equals(item2.object))) {
                        b = false;
                        break;
                    }
                }
            }

            return b;
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                Item item = (Item) o;
                if (viewType != item.viewType) {
                    result = false;
                } else if (folder != null ? !folder.equals(item.folder) : item.folder != null) {
                    result = false;
                } else if (object != null) {
                    result = object.equals(item.object);
                } else {
                    result = item.object == null;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = viewType * 31 + (folder != null ? folder.hashCode() : 0);
            int temp = result * 31 + (object != null ? object.hashCode() : 0);
            return temp;
        }
    }

    /**
     * Holds the views of one inflated layout. Fields a layout lacks stay null: the flow layout has
     * no picture, map button or pro badge, and the small cell has only picture, video and check
     * mark.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        static final int TYPE_FLOW = 1;
        static final int TYPE_BIG = 2;
        static final int TYPE_SMALL = 3;
        static final int TYPE_ADS = 4;

        private final int itemViewType;

        private ImageView pictureView;
        ImageView videoView;
        private ImageView checkedView;
        ImageView locationBadgeView;
        ImageView locationView;
        private TextView sizeView;
        private TextView nonGeoView;
        private TextView distanceView;
        private TextView timezoneView;
        private TextView duplicateView;
        TextView nameView;
        private ImageView popupView;
        private ImageView mapButtonView;
        private ImageView proView;

        /**
         * The layout type is stored so bindItem can branch on which views exist.
         */
        private ViewHolder(View v, int viewType) {
            super(v);
            itemViewType = viewType;
            switch (viewType) {
                case TYPE_FLOW:
                    nameView = (TextView) v.findViewById(R.id.category_title);
                    sizeView = (TextView) v.findViewById(R.id.folder_size);
                    nonGeoView = (TextView) v.findViewById(R.id.folder_non_geo_photos);
                    distanceView = (TextView) v.findViewById(R.id.group_distance);
                    timezoneView = (TextView) v.findViewById(R.id.group_timezone);
                    duplicateView = (TextView) v.findViewById(R.id.group_duplicate);
                    popupView = (ImageView) v.findViewById(R.id.popup);
                    locationView = (ImageView) v.findViewById(R.id.location);
                    break;
                case TYPE_ADS:
                    nameView = (TextView) v.findViewById(R.id.folder_name);
                    pictureView = (ImageView) v.findViewById(R.id.folder_picture);
                    sizeView = (TextView) v.findViewById(R.id.folder_size);
                    nonGeoView = (TextView) v.findViewById(R.id.folder_non_geo_photos);
                    distanceView = (TextView) v.findViewById(R.id.group_distance);
                    timezoneView = (TextView) v.findViewById(R.id.group_timezone);
                    duplicateView = (TextView) v.findViewById(R.id.group_duplicate);
                    popupView = (ImageView) v.findViewById(R.id.popup);
                    locationView = (ImageView) v.findViewById(R.id.location);
                    mapButtonView = (ImageView) v.findViewById(R.id.mapButton);
                    proView = (ImageView) v.findViewById(R.id.pro);
                    break;
                case TYPE_BIG:
                    pictureView = (ImageView) v.findViewById(R.id.object_picture);
                    videoView = (ImageView) v.findViewById(R.id.video);
                    checkedView = (ImageView) v.findViewById(R.id.checked);
                    locationBadgeView = (ImageView) v.findViewById(R.id.location);
                    locationView = (ImageView) v.findViewById(R.id.storage);
                    nameView = (TextView) v.findViewById(R.id.object_text);
                    break;
                case TYPE_SMALL:
                    pictureView = (ImageView) v.findViewById(R.id.object_picture);
                    videoView = (ImageView) v.findViewById(R.id.video);
                    checkedView = (ImageView) v.findViewById(R.id.checked);
                    break;
            }
        }
    }
}
