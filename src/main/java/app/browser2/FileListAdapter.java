/*
 * Shows a list of ListItem objects as folder-style rows in a RecyclerView. onCreateViewHolder
 * inflates one row layout with the thumbnail height forced to itemHeight, and FileViewHolder
 * caches that row's child views. onBindViewHolder fills in the title, the total and new counts,
 * one source icon chosen from the filter's scheme prefix, and a thumbnail that loads through an
 * ImageViewRegistry built on the given Handler and the ItemSet's async preview load. Taps and long
 * presses go to the ItemListener together with the activity, and setItems swaps the backing list
 * and redraws every row.
 */
package app.browser2;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cluster.ClusterItem;
import app.filelist.ImageViewRegistry;
import items.ListItem;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import items.ItemSet;

import java.util.List;
import java.util.TimeZone;

public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Built from the Handler in the constructor. It records the view-to-cover binding made in
     * onBindViewHolder and is passed to the ItemSet as the receiver of each preview load.
     */
    private final ImageViewRegistry imageLoader;
    private final AppCompatActivity activity;
    private final ItemSet thumbnailLoader;
    /**
     * Height in pixels given to every row's thumbnail when the row is inflated.
     */
    private final int itemHeight;
    private final ItemListener listener;

    /**
     * Passed unchanged to the listener on each long press.
     */
    private final TimeZone timeZone;

    /**
     * Read both at bind time and at click time, so replace it only through setItems to keep the
     * rows in step with the data.
     */
    private List items;

    public FileListAdapter(AppCompatActivity activity, Handler handler, ItemSet thumbnailLoader,
                           List items, TimeZone timeZone, int itemHeight, ItemListener listener) {
        this.activity = activity;
        this.thumbnailLoader = thumbnailLoader;
        this.items = items;
        this.timeZone = timeZone;
        this.itemHeight = itemHeight;
        this.listener = listener;
        this.imageLoader = new ImageViewRegistry(handler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses type 1, which is the only type onBindViewHolder fills in and the value it
        // checks before casting to FileViewHolder.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder0, final int position) {
        if (holder0.getItemViewType() == 1) {
            final FileViewHolder holder = (FileViewHolder) holder0;
            ListItem holderItem = (ListItem) items.get(position);
            // The cover can be null; the thumbnail branch below handles that case.
            final ClusterItem item = holderItem.getCover();
            // INVISIBLE keeps the count's layout space, unlike GONE, so type 19 rows keep the same
            // shape as other rows.
            if (holderItem.getType() == 19) {
                holder.totalCount.setVisibility(View.INVISIBLE);
            } else {
                holder.totalCount.setVisibility(View.VISIBLE);
            }
            // Only types 1 and 19 can show a source icon. All six icons are set on every path
            // because the holder may be recycled from a row that showed a different icon.
            if (holderItem.getType() != 1 && holderItem.getType() != 19) {
                holder.iconSmb.setVisibility(View.INVISIBLE);
                holder.iconContent.setVisibility(View.INVISIBLE);
                holder.iconDropbox.setVisibility(View.INVISIBLE);
                holder.iconGdrive.setVisibility(View.INVISIBLE);
                holder.iconOnedrive.setVisibility(View.INVISIBLE);
                holder.iconFtp.setVisibility(View.INVISIBLE);
            } else {
                Object filter = holderItem.getFilter();
                if (filter == null) {
                    holder.iconSmb.setVisibility(View.INVISIBLE);
                    holder.iconContent.setVisibility(View.INVISIBLE);
                    holder.iconDropbox.setVisibility(View.INVISIBLE);
                    holder.iconGdrive.setVisibility(View.INVISIBLE);
                    holder.iconOnedrive.setVisibility(View.INVISIBLE);
                    holder.iconFtp.setVisibility(View.INVISIBLE);
                } else {
                    String scheme = (String) filter;
                    if (scheme.startsWith("content")) {
                        holder.iconSmb.setVisibility(View.INVISIBLE);
                        holder.iconContent.setVisibility(View.VISIBLE);
                        holder.iconDropbox.setVisibility(View.INVISIBLE);
                        holder.iconGdrive.setVisibility(View.INVISIBLE);
                        holder.iconOnedrive.setVisibility(View.INVISIBLE);
                        holder.iconFtp.setVisibility(View.INVISIBLE);
                    } else if (scheme.startsWith("smb")) {
                        holder.iconSmb.setVisibility(View.VISIBLE);
                        holder.iconContent.setVisibility(View.INVISIBLE);
                        holder.iconDropbox.setVisibility(View.INVISIBLE);
                        holder.iconGdrive.setVisibility(View.INVISIBLE);
                        holder.iconOnedrive.setVisibility(View.INVISIBLE);
                        holder.iconFtp.setVisibility(View.INVISIBLE);
                    } else if (scheme.startsWith("dbx")) {
                        holder.iconSmb.setVisibility(View.INVISIBLE);
                        holder.iconContent.setVisibility(View.INVISIBLE);
                        holder.iconDropbox.setVisibility(View.VISIBLE);
                        holder.iconGdrive.setVisibility(View.INVISIBLE);
                        holder.iconOnedrive.setVisibility(View.INVISIBLE);
                        holder.iconFtp.setVisibility(View.INVISIBLE);
                    } else if (scheme.startsWith("gdrive")) {
                        holder.iconSmb.setVisibility(View.INVISIBLE);
                        holder.iconContent.setVisibility(View.INVISIBLE);
                        holder.iconDropbox.setVisibility(View.INVISIBLE);
                        holder.iconGdrive.setVisibility(View.VISIBLE);
                        holder.iconOnedrive.setVisibility(View.INVISIBLE);
                        holder.iconFtp.setVisibility(View.INVISIBLE);
                    } else if (scheme.startsWith("onedrv")) {
                        holder.iconSmb.setVisibility(View.INVISIBLE);
                        holder.iconContent.setVisibility(View.INVISIBLE);
                        holder.iconDropbox.setVisibility(View.INVISIBLE);
                        holder.iconGdrive.setVisibility(View.INVISIBLE);
                        holder.iconOnedrive.setVisibility(View.VISIBLE);
                        holder.iconFtp.setVisibility(View.INVISIBLE);
                    } else if (scheme.startsWith("ftp")) {
                        holder.iconSmb.setVisibility(View.INVISIBLE);
                        holder.iconContent.setVisibility(View.INVISIBLE);
                        holder.iconDropbox.setVisibility(View.INVISIBLE);
                        holder.iconGdrive.setVisibility(View.INVISIBLE);
                        holder.iconOnedrive.setVisibility(View.INVISIBLE);
                        holder.iconFtp.setVisibility(View.VISIBLE);
                    } else {
                        holder.iconSmb.setVisibility(View.INVISIBLE);
                        holder.iconContent.setVisibility(View.INVISIBLE);
                        holder.iconDropbox.setVisibility(View.INVISIBLE);
                        holder.iconGdrive.setVisibility(View.INVISIBLE);
                        holder.iconOnedrive.setVisibility(View.INVISIBLE);
                        holder.iconFtp.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Because views are recycled, a thumbnail without a cover is unbound from any earlier
            // cover. Coverless type 19 rows then get the folder drawable and every other row gets
            // an empty image.
            if (item == null) {
                imageLoader.unbindTarget(holder.thumbnail);
                if (holderItem.getType() == 19) {
                    holder.thumbnail.setImageResource(DrawableRes.folder);
                } else {
                    holder.thumbnail.setImageBitmap(null);
                }
            } else {
                // The view is bound to this cover before the async load starts. Its old bitmap is
                // cleared so that nothing from a previous row shows while the preview loads.
                imageLoader.bindTarget(holder.thumbnail, item);
                holder.thumbnail.setImageBitmap(null);
                thumbnailLoader.loadPreviewAsync(item, imageLoader);
            }
            holder.title.setText(holderItem.getTitle());
            holder.totalCount.setText(Integer.toString(holderItem.getCount()));
            // For example, a count of 10 with a seen count of 7 shows "3". A seen count equal to
            // or above the count hides the badge with GONE, which frees its space.
            int newPhotos = holderItem.getCount() - holderItem.getSeenCount();
            if (newPhotos > 0) {
                holder.newCount.setVisibility(View.VISIBLE);
                holder.newCount.setText(Integer.toString(newPhotos));
            } else {
                holder.newCount.setVisibility(View.GONE);
            }
            // The item is looked up from items when the click happens, using the position captured
            // at bind time.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(activity, (ListItem) items.get(position));
                }
            });
            // Returning true consumes the long press so that no click follows it; this adapter
            // always passes isGlobal as true.
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(activity, (ListItem) items.get(position), true, timeZone, v);
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself. The thumbnail height is
        // set before the holder is built, so every row gets itemHeight.
        View root = inflater.inflate(LayoutRes.folder_item, parent, false);
        root.findViewById(IdRes.thumbnail).getLayoutParams().height = itemHeight;
        return new FileViewHolder(root);
    }

    /**
     * Swaps the whole list and redraws all rows; no per-item difference is worked out.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once per inflated row, so binding needs no findViewById calls.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView thumbnail;
        final TextView title;
        final TextView totalCount;
        final TextView newCount;

        final ImageView iconSmb;
        final ImageView iconContent;
        final ImageView iconDropbox;
        final ImageView iconGdrive;
        final ImageView iconOnedrive;
        final ImageView iconFtp;

        FileViewHolder(View root) {
            super(root);
            this.root = root;
            thumbnail = root.findViewById(IdRes.thumbnail);
            title = root.findViewById(IdRes.title);
            totalCount = root.findViewById(IdRes.total_count);
            newCount = root.findViewById(IdRes.new_count);

            iconSmb = root.findViewById(IdRes.icon_smb);
            iconContent = root.findViewById(IdRes.icon_content);
            iconDropbox = root.findViewById(IdRes.icon_dropbox);
            iconGdrive = root.findViewById(IdRes.icon_gdrive);
            iconOnedrive = root.findViewById(IdRes.icon_onedrive);
            iconFtp = root.findViewById(IdRes.icon_ftp);
        }
    }
}
