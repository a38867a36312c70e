/*
 * Queries the activity's folder on this worker thread, sorts the cursor by sort mode and hands it
 * to the grid adapter on the UI thread. Each run compares its start time with the activity's
 * latest refresh time at three points, so a result that a newer refresh has overtaken is closed,
 * not shown. An initial refresh skips these checks.
 */
package eu.brisario.photomap;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist.FileListAdapter;
import location.LocationHelper;
import sorting.DateSortKey;
import sorting.DistanceSortKey;
import sorting.DurationSortKey;
import sorting.NameSortKey;
import sorting.SortedCursor;
import sorting.TimestampSortKey;

class CursorRefreshThread extends java.lang.Thread {

	final ObjectGridActivity activity;
	final boolean descending;
	final boolean initial;
	final long startTime;
	final int sortMode;
	
	CursorRefreshThread(ObjectGridActivity act, final String name, final boolean descending_, final boolean initial_, final long lastTime_, final int sortMode_) {
		super(name);
		this.activity = act;
		this.descending = descending_;
		this.initial = initial_;
		// The activity's refresh time when this thread was created; equal to the activity's
		// current value only while no newer refresh has started.
		this.startTime = lastTime_;
		this.sortMode = sortMode_;
	}
	
    @Override
    public void run() {
		// The database query runs here, off the UI thread, and the wrapped cursor becomes
		// sortable.
		final SortedCursor sorted = new SortedCursor(ObjectGridActivity.getDatabase(activity).queryListItem(ObjectGridActivity.getObjectFolder(activity), descending, ObjectGridActivity.getTimeZone(activity)).getWrappedCursor());
		// Sorting is skipped when a newer refresh has already begun, because its result would be
		// discarded.
		if (initial || startTime == ObjectGridActivity.getLastRefreshTime(activity)) {
			switch (sortMode) {
			case 0:
				sorted.sortBy(new DateSortKey(false, ObjectGridActivity.getTimeZone(activity)));
				break;
			case 1:
				sorted.sortBy(new DateSortKey(true, ObjectGridActivity.getTimeZone(activity)));
				break;
			case 2:
				sorted.sortBy(new DistanceSortKey(LocationHelper.getLocation(activity), true));
				break;
			case 3:
				sorted.sortBy(new DistanceSortKey(LocationHelper.getLocation(activity), false));
				break;
			case 4:
				sorted.sortBy(new NameSortKey(true));
				break;
			case 5:
				sorted.sortBy(new NameSortKey(false));
				break;
			case 6:
				sorted.sortBy(new TimestampSortKey(false));
				break;
			case 8:
				sorted.sortBy(new DurationSortKey(false));
				break;
			case 9:
				sorted.sortBy(new DateSortKey(false, ObjectGridActivity.getTimeZone(activity)));
				break;
			// Any other mode, such as 7, keeps the query's own order.
			default:
				break;
			}
			// Checked again because sorting may take a while, and a newer refresh may have started
			// meanwhile.
			if (initial || startTime == ObjectGridActivity.getLastRefreshTime(activity)) {
				// update UI, this is from a non-UI thread
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// ignore spurious updates if more recent updates have been done
						if (!initial && startTime != ObjectGridActivity.getLastRefreshTime(activity)) {
							// This cursor never reaches the adapter, so it is closed here.
							sorted.close();
							return;
						}
						final RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
						final FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
						// replace the content
						adapter.swapCursor(sorted);
                        // The adapter's sort mode changes only for the modes sorted above; other
                        // modes leave its previous mode.
                        switch (sortMode) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                                adapter.setSortMode(sortMode);
                                break;
                            default:
                                break;
                        }
						activity.updateSubtitle();
						// make sure to actually update the grid
						adapter.notifyDataSetChanged();
						// if this is the first call, make the grid visible
						if (initial) {
							recyclerView.setVisibility(View.VISIBLE);
						}
						// The flag is set on a fresh start and cleared below, so this scroll
						// happens at most once.
						if (ObjectGridActivity.isScrollToPosition(activity)) {
							// indicate that subsequent calls find nothing to scroll to
							ObjectGridActivity.setScrollToPosition(activity, false);
							// for sort mode 1, on init, scroll to the end unless the folder is of type 14 to 17 or 20
							if (sortMode == 1) {
								final int folderType = ObjectGridActivity.getObjectFolder(activity).getType();
								if (folderType != 20) {
									switch (folderType) {
									case 14:
									case 15:
									case 16:
									case 17:
										break;
									default:
										// Scrolls to the last item; with 50 items this is position
										// 49.
										recyclerView.scrollToPosition(adapter.getItemCount() - 1);
										break;
									}
								}
							}
						}
					}
				});
				// Returning skips the close below, because the posted task now owns the cursor.
				return;
			}
		}
		// else ignore this result as unneeded
		sorted.close();
    }
}
