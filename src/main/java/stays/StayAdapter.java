/*
 * Feeds a RecyclerView with a flat list of month headers, each followed by that month's stays. The
 * constructor and updateStays flatten a month-to-stays map into items and look up each stay's
 * photo folder by its center. bindStay fills month rows with a formatted month name. It fills stay
 * rows with visit dates, duration, photo count, a cover image and an address requested for the
 * stay's center. The small listener classes route taps back into the adapter's private click
 * methods, and recycling a row frees its image target and cancels its address request.
 */
package stays;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.browser2.ItemListener;

import app.database.CalendarDay;
import app.database.ObjectDatabase;

import eu.brisario.photomap.FolderMenuActions;
import eu.brisario.photomap.R;

import app.filelist.ImageViewRegistry;
import app.filelist.PhotoFolder;
import app.filelist.RangeItemSource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import items.ItemSet;

import app.clock.LocationCluster;
import app.clock.StayPlace;

import app.util.DurationFormatter;

public class StayAdapter extends RecyclerView.Adapter implements RangeItemSource {

	/**
	 * One holder type serves both layouts: a month holder finds only label, so every other view
	 * field is null and must not be touched for month rows.
	 */
	static class StayViewHolder extends RecyclerView.ViewHolder {

		final View itemView;
		final ImageView image;
		final ImageView location;
		final ImageView popup;
		final TextView address;
		final ViewGroup newestContainer;
		final TextView newestTimes;
		final TextView newestDateTime;
		final ViewGroup firstContainer;
		final TextView firstTimes;
		final TextView firstDateTime;
		final TextView duration;
		final TextView label;
		final ImageView mapButton;

		StayViewHolder(View itemView, int viewType) {
			super(itemView);
			this.itemView = itemView;
			switch (viewType) {
				case ListItem.ITEM_TYPE_MONTH:
					image = null;
					location = null;
					popup = null;
					address = null;
					newestContainer = null;
					newestTimes = null;
					newestDateTime = null;
					firstContainer = null;
					firstTimes = null;
					firstDateTime = null;
					duration = null;
					label = itemView.findViewById(R.id.month);
					mapButton = null;
					break;
				case ListItem.ITEM_TYPE_STAY:
					this.image = itemView.findViewById(R.id.image);
					this.location = itemView.findViewById(R.id.location);
					this.popup = itemView.findViewById(R.id.popup);
					this.address = itemView.findViewById(R.id.address);
					this.newestContainer = itemView.findViewById(R.id.stayNewest);
					this.newestTimes = itemView.findViewById(R.id.stayNewestTimes);
					this.newestDateTime = itemView.findViewById(R.id.stayNewestDateTime);
					this.firstContainer = itemView.findViewById(R.id.stayFirst);
					this.firstTimes = itemView.findViewById(R.id.stayFirstTimes);
					this.firstDateTime = itemView.findViewById(R.id.stayFirstDateTime);
					this.duration = itemView.findViewById(R.id.duration);
					// In the stay layout, label shows the number of photos.
					this.label = itemView.findViewById(R.id.stayObjects);
					this.mapButton = itemView.findViewById(R.id.mapButton);
					break;
				default:
					throw new RuntimeException("Unknown view type " + viewType + ".");
			}
		}

	}

	/**
	 * A row of the flat list: a month header carries only month, and a stay row carries the stay
	 * and its folder, which is null when infoMap has no folder for the stay's center.
	 */
	public static final class ListItem {

		private static final int ITEM_TYPE_MONTH = 1;
		private static final int ITEM_TYPE_STAY = 2;
		private final int type;
		private final PhotoFolder stayInfo;
		private final CalendarDay month;
		private final StayPlace stay;

		private ListItem(CalendarDay month) {
			this.type = ITEM_TYPE_MONTH;
			this.month = month;
			this.stay = null;
			this.stayInfo = null;
		}

		private ListItem(StayPlace stay, PhotoFolder stayInfo) {
			this.type = ITEM_TYPE_STAY;
			this.month = null;
			this.stay = stay;
			this.stayInfo = stayInfo;
		}

		static StayPlace getStay(ListItem $this) {
			return $this.stay;
		}

		static PhotoFolder getStayInfo(ListItem $this) {
			return $this.stayInfo;
		}

		static int getType(ListItem $this) {
			return $this.type;
		}

		static CalendarDay getMonth(ListItem $this) {
			return $this.month;
		}

		/**
		 * Equality and hash cover type, month, stay and folder, with a null equal only to a null.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || ListItem.class != o.getClass()) return false;

			ListItem listItem = (ListItem) o;

			if (type != listItem.type) return false;
			if (month != null ? !month.equals(listItem.month) : listItem.month != null)
				return false;
			if (stay != null ? !stay.equals(listItem.stay) : listItem.stay != null) return false;
			return stayInfo != null ? stayInfo.equals(listItem.stayInfo) : listItem.stayInfo == null;

		}

		@Override
		public int hashCode() {
			int result = type;
			result = 31 * result + (month != null ? month.hashCode() : 0);
			result = 31 * result + (stay != null ? stay.hashCode() : 0);
			result = 31 * result + (stayInfo != null ? stayInfo.hashCode() : 0);
			return result;
		}

	}

	private final ImageViewRegistry imageLoader;
	private final StayAddressLoader stayLoader;
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	private final DateFormat monthFormat;
	private final AppCompatActivity activity;
	private final ItemSet thumbnails;
	/**
	 * The flattened rows; a row's index in this list is its adapter position.
	 */
	private final List items = new ArrayList();
	private final ItemListener stayActions;
	private TimeZone timeZone;

	public StayAdapter(AppCompatActivity activity, Handler lowHandler, ObjectDatabase database,
	                   Map stays, Map infoMap, TimeZone timeZone, ItemListener stayActions) {
		this.activity = activity;
		this.thumbnails = database;
		this.timeZone = timeZone;
		this.stayActions = stayActions;
		AddressCache cache = AddressCache.getInstance(activity);
		this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
		this.dateFormat.setTimeZone(timeZone);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
		this.timeFormat.setTimeZone(timeZone);
		this.monthFormat = new SimpleDateFormat("MMMM yyyy");
		this.monthFormat.setTimeZone(timeZone);
		this.imageLoader = new ImageViewRegistry(lowHandler);
		this.stayLoader = new StayAddressLoader(activity, lowHandler, cache);
		// For example, a map of January to [A, B] and February to [C] yields January, A, B,
		// February, C, in the map's iteration order.
		Iterator iterator = stays.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			CalendarDay key = (CalendarDay) entry.getKey();
			this.items.add(new ListItem(key));
			Iterator iterator1 = ((List) entry.getValue()).iterator();
			while (iterator1.hasNext()) {
				StayPlace stay = (StayPlace) iterator1.next();
				// infoMap is keyed by stay center, and a missing key leaves stayInfo null.
				PhotoFolder info = (PhotoFolder) infoMap.get(stay.getCenter());
				this.items.add(new ListItem(stay, info));
			}
		}
	}

	/**
	 * anchor is not used; the folder is opened on the photo map.
	 */
	private void openMap(final PhotoFolder stay, final View anchor) {
		FolderMenuActions.openPhotoMap(this.activity, stay);
	}

	/**
	 * The static handle methods are the entry points for the listener classes, each of which holds
	 * the adapter and the row's folder.
	 */
	public static void handleMapClick(StayAdapter adapter, PhotoFolder stay, View anchor) {
		adapter.openMap(stay, anchor);
	}

	public static void handleClick(StayAdapter adapter, PhotoFolder stay, View anchor) {
		adapter.clickItem(stay, anchor);
	}

	public static boolean handleLongClick(StayAdapter adapter, PhotoFolder stay, View anchor) {
		return adapter.longClickItem(stay, anchor);
	}

	public static void handlePopup(StayAdapter adapter, PhotoFolder stay, View anchor) {
		adapter.showPopup(stay, anchor);
	}

	private void clickItem(PhotoFolder collection, View anchor) {
		this.stayActions.onItemClick(this.activity, collection);
	}

	/**
	 * Always reports the long click as consumed.
	 */
	private boolean longClickItem(PhotoFolder collection, View anchor) {
		this.stayActions.onItemLongClick(this.activity, collection, true, this.timeZone, anchor);
		return true;
	}

	/**
	 * The popup button makes the same call as a long click.
	 */
	private void showPopup(PhotoFolder collection, View anchor) {
		this.stayActions.onItemLongClick(this.activity, collection, true, this.timeZone, anchor);
	}

	public void bindStay(StayViewHolder holder, int position) {
		// A recycled holder may still have an address request for its previous row, so that
		// request is cancelled before rebinding.
		this.stayLoader.cancelRequest(holder);
		ListItem item = (ListItem) this.items.get(position);
		if (ListItem.getType(item) == ListItem.ITEM_TYPE_MONTH) {
			CalendarDay date = ListItem.getMonth(item);
			Calendar calendar = Calendar.getInstance(this.timeZone);
			// The ints are Calendar field constants: 5 is DAY_OF_MONTH, 2 is MONTH and 1 is YEAR.
			// Day 1 is set so today's day cannot spill over; on the 31st, June with day 31 would
			// roll into July.
			calendar.set(5, 1);
			calendar.set(2, date.getMonth());
			calendar.set(1, date.getYear());
			holder.label.setText(this.monthFormat.format(calendar.getTime()));
		} else if (ListItem.getType(item) == ListItem.ITEM_TYPE_STAY) {
			StayPlace stay = ListItem.getStay(item);
			PhotoFolder collection = ListItem.getStayInfo(item);
			// Hidden on every bind so a recycled holder does not show the previous stay's address.
			holder.address.setVisibility(View.INVISIBLE);
			holder.location.setVisibility(View.INVISIBLE);
			List clusters = stay.getSegments();
			// The stay must have at least one segment; the last segment is taken as the newest
			// visit and segment 0 as the first.
			LocationCluster newest = (LocationCluster) clusters.get(clusters.size() - 1);
			// With one visit, only the first line shows. With 3 visits, the rows read "3." with
			// the last segment's start date and "1." with segment 0's.
			if (clusters.size() == 1) {
				holder.newestContainer.setVisibility(View.GONE);
				holder.firstTimes.setText("1.");
				holder.firstDateTime.setText(this.dateFormat.format(newest.getStartTime()));
			} else {
				holder.newestContainer.setVisibility(View.VISIBLE);
				holder.newestTimes.setText(clusters.size() + ".");
				holder.newestDateTime.setText(this.dateFormat.format(newest.getStartTime()));
				LocationCluster oldest = (LocationCluster) clusters.get(0);
				holder.firstTimes.setText("1.");
				holder.firstDateTime.setText(this.dateFormat.format(oldest.getStartTime()));
			}
			holder.duration.setText(DurationFormatter.formatDuration(
					this.activity.getResources(), stay.getDuration()));
			if (collection == null) {
				// A stay with no photos nearby has no folder: no thumbnail, nothing to open.
				this.imageLoader.unbindTarget(holder.image);
				holder.image.setImageBitmap(null);
				holder.image.setOnClickListener(null);
				holder.image.setOnLongClickListener(null);
				holder.popup.setOnClickListener(null);
				holder.mapButton.setOnClickListener(null);
				holder.label.setText("0");
				this.stayLoader.requestAddress(holder, stay.getCenter());
				return;
			}
			// The image view is bound to this folder and cleared, and then the cover is requested
			// with the registry as the receiver.
			this.imageLoader.bindTarget(holder.image, collection);
			holder.image.setImageBitmap(null);
			this.thumbnails.requestCover(collection, this.imageLoader);
			// Each listener captures this row's folder, so a tap acts on the folder bound now, not
			// on a position looked up later.
			holder.image.setOnClickListener(new StayClickListener(this, collection));
			holder.image.setOnLongClickListener(new StayLongClickListener(this, collection));
			holder.popup.setOnClickListener(new StayPopupListener(this, collection));
			holder.label.setText(Integer.toString(collection.getCount()));
			holder.mapButton.setOnClickListener(new StayMapListener(this, collection));
			this.stayLoader.requestAddress(holder, ListItem.getStay(item).getCenter());
		}
	}

	@Override
	public StayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case ListItem.ITEM_TYPE_MONTH:
				return new StayViewHolder(
						layoutInflater.inflate(R.layout.view_stay_month, parent, false), viewType);
			case ListItem.ITEM_TYPE_STAY:
				return new StayViewHolder(
						layoutInflater.inflate(R.layout.view_stay, parent, false), viewType);
			default:
				throw new RuntimeException("Unknown view type " + viewType + ".");
		}
	}

	/**
	 * Called on recycling to drop the image target and any pending address request.
	 */
	public void unbindStay(StayViewHolder holder) {
		this.imageLoader.unbindTarget(holder.image);
		this.stayLoader.cancelRequest(holder);
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The row's type doubles as the view type, so it must match the cases in
		// onCreateViewHolder and in the holder.
		ListItem item = (ListItem) this.items.get(position);
		return ListItem.getType(item);
	}

	@Override
	public List getItemsInRange(int begin, int end) {
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every holder comes from onCreateViewHolder as a StayViewHolder, so the casts hold.
		bindStay((StayViewHolder) holder, position);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		unbindStay((StayViewHolder) holder);
	}

	/**
	 * All three formats take the new zone before the items are rebuilt, and the full data-set
	 * change redraws every row with it.
	 */
	public void updateStays(Map stays, Map infoMap, TimeZone timeZone) {
		this.timeZone = timeZone;
		this.dateFormat.setTimeZone(timeZone);
		this.timeFormat.setTimeZone(timeZone);
		this.monthFormat.setTimeZone(timeZone);
		this.items.clear();
		Iterator iterator = stays.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			CalendarDay key = (CalendarDay) entry.getKey();
			this.items.add(new ListItem(key));
			Iterator iterator1 = ((List) entry.getValue()).iterator();
			while (iterator1.hasNext()) {
				StayPlace stay = (StayPlace) iterator1.next();
				PhotoFolder info = (PhotoFolder) infoMap.get(stay.getCenter());
				this.items.add(new ListItem(stay, info));
			}
		}
		this.notifyDataSetChanged();
	}

}
