package eu.brisario.photomap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimeZone;

import app.browser2.FileUtils;
import cluster.ClusterItem;
import app.database.ObjectDatabase;
import app.dialogs.IntentHandler;
import app.dialogs.IntentHandler2;
import app.filelist.ActionModeCallback;
import app.filelist.FileListAdapter;
import app.filelist.ItemClickListener;
import app.filelist.ItemLongClickListener;
import app.filelist.PhotoFolder;
import app.filelist.SelectionController;
import items.ItemHost;
import items.ItemProvider;
import location.LocationHelper;
import app.database.cursor.MediaCursor;
import items.ListItem;
import app.ui.GridColumns;
import app.ui.ObjectDialogs;
import app.ui.SettingsPrefs;
import app.util.DisplayUtils;
import widget.DividerDecoration;

/**
 * Grid of one folder's media. Subclasses supply the default modes, the order, grouping, selection
 * and the click action, and the viewer and picker classes handed to the selection action mode.
 */
public abstract class ObjectGridActivity extends AppCompatActivity implements ActionModeCallback, IntentHandler, IntentHandler2, ItemProvider, ItemHost {

	/** the folder picker for the targets of copy and move */
	private final Class pickerClass;
	private final Class viewerClass;
	private int viewMode;
	private int sortMode;
	
	/** keep lastRefreshTime volatile, because we query it from Threads */
	private volatile long lastRefreshTime = 0;
	// the folder whose objects we show
	private PhotoFolder objectFolder;
	// if we need to scroll to the end during creation, we set this value
	private boolean scrollToPosition;
	private ObjectDatabase database = null;

	// the timezone the user wants to see times in
	private TimeZone timeZone;
	// we keep a reference to the actionmode during multi-selection
	private ActionMode actionMode = null;

	/**
	 * Results go to moveTargetLauncher, whose OK result with data opens the move dialog.
	 * launchCopyTargetPicker uses copyTargetLauncher, which opens the copy dialog instead.
	 */
	@Override
	public void launchMoveTargetPicker(final Intent intent) {
		moveTargetLauncher.launch(intent);
	}

	/**
	 * Registered during construction, because the result API accepts registrations only before the
	 * activity is started.
	 */
	final ActivityResultLauncher copyTargetLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback() {

				@Override
				public void onActivityResult(Object o) {
					handleResult((ActivityResult) o);
				}

				public void handleResult(ActivityResult result) {
					// Anything other than RESULT_OK, or an OK result without an intent, shows no
					// dialog.
					if (result.getResultCode() != RESULT_OK)
						return;
					Intent data = result.getData();
					if (data == null)
						return;
					ObjectDialogs.showCopyDialog(getSupportFragmentManager(),
							(Collection) data
									.getSerializableExtra("objects"), data
									.getStringExtra("uri"));
				}
			});

	@Override
	public void launchCopyTargetPicker(final Intent intent) {
		copyTargetLauncher.launch(intent);
	}

	final ActivityResultLauncher moveTargetLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback() {

				@Override
				public void onActivityResult(Object o) {
					handleResult((ActivityResult) o);
				}

				public void handleResult(ActivityResult result) {
					if (result.getResultCode() != RESULT_OK)
						return;
					Intent data = result.getData();
					if (data == null)
						return;
					ObjectDialogs.showMoveDialog(getSupportFragmentManager(),
							(Collection) data
									.getSerializableExtra("objects"), data
									.getStringExtra("uri"));
				}
			});

	/** not instantiated directly; subclasses pass the activity classes used for selections */
	ObjectGridActivity(final Class viewer, final Class picker) {
		super();
		this.pickerClass = picker;
		this.viewerClass = viewer;
	}
	
	/** show the items from a new folder */
	protected void showObjectFolder(final PhotoFolder objectFolder) {
		// The folder must be stored before refreshing, because the refresh thread reads it through
		// getObjectFolder.
		this.objectFolder = objectFolder;		
		// update title
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(objectFolder.getTitle());
		actionBar.setSubtitle("\u231B");
		// This is not an initial refresh, so any later refresh makes its result be dropped.
		refreshCursor(getSortMode(), isDescending(), false);
	}
	
	/**
	 * Returns an empty list when there is no adapter or nothing is selected. Otherwise it returns
	 * one Uri per row, parsed from the row's data bytes using the platform charset.
	 */
	protected ArrayList getSelectedUris() {
    	ArrayList uris = new ArrayList<Uri>();
    	final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    	SelectionController adapter = (SelectionController) recyclerView.getAdapter();
    	if (adapter == null || adapter.getSelectedItems().isEmpty()) {
    		return uris;
    	}
    	MediaCursor mediaCursor = database.queryByKeysDetailed(adapter.getSelectedItems());
    	while (mediaCursor.moveToNext()) {
    		uris.add(Uri.parse(new String(mediaCursor.getData())));
    	}
    	// The cursor is closed once read; only the parsed Uris leave this method.
    	mediaCursor.close();
    	return uris;
	}

	/** which sort mode should be initially chosen */
	protected abstract int getDefaultSortMode();

	/** which view mode should be initially chosen */
	protected abstract int getDefaultViewMode();
	
	protected int getSortMode() {
		return sortMode;		
	}
	
	protected int getViewMode() {
		return viewMode;		
	}

	protected abstract boolean isDescending();
	
	protected abstract boolean isGroupingEnabled();
	
	protected abstract boolean isSelectionEnabled();
	
	/** an object was clicked on */
	protected abstract void onObjectClicked(final ClusterItem clusterItem);

	/** initiate an update of the displayed media */
	protected void refreshCursor(final int sortMode_, final boolean descending, final boolean initial) {
		// remember the latest refresh to avoid race conditions
		final long refreshTime = lastRefreshTime = SystemClock.elapsedRealtime();
		// Each call stamps lastRefreshTime, and the thread applies its result only if the stamp is
		// still its own. An initial refresh is applied regardless.
		final CursorRefreshThread refreshThread = new CursorRefreshThread(this, "RefreshCursor", descending, initial, refreshTime, sortMode_);
		refreshThread.start();
	}

	/** the number of media items for this gallery has changed */
	protected void updateSubtitle() {
		// display number of elements in the action bar as subtitle
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		final FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
		final int numElements = adapter.getItemCount();
		final String number = Integer.toString(numElements);
		final String subTitle;
		// Only a count of exactly one uses the singular; zero and larger counts use the plural.
		if (numElements == 1) {
			subTitle = number + " " + getResources().getString(R.string.part_object);
		} else {
			subTitle = number + " " + getResources().getString(R.string.part_objects);
		}
		final ActionBar actionBar = getSupportActionBar();
		// The subtitle is set only when the text differs.
		if (!subTitle.equals(actionBar.getSubtitle())) {
			actionBar.setSubtitle(subTitle);
		}		
	}	

	/** set/change the viewMode to the argument and adjust the recyclerView */
	protected void updateViewMode(final int viewMode_) {
		// Mode 2 keeps each column at least 260dp wide, with a minimum of one column, and sizes
		// icons as in the medium grid. Mode 3 uses the small column count, and any other value
		// uses the medium count.
		this.viewMode = viewMode_;
				
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		
		int numColumns = 1;
		int iconSize = 1;
		int viewType = 1;
		switch (viewMode_) {
			case 2: 
				iconSize = size.x / GridColumns.getMediumColumnCount(getResources(), size);
				int widthDp = DisplayUtils.dpToPx(getResources(), 260.0f);
				// Integer division, e.g. 1080px wide at density 3 gives 780px per column, so 1080
				// / 780 = 1 column.
				numColumns = size.x / widthDp;
				if (numColumns < 1) {
					numColumns = 1;
				}
				viewType = 2;
				break;
			case 3: 
				numColumns = GridColumns.getSmallColumnCount(getResources(), size);
				iconSize = size.x / numColumns;
				viewType = 3;
				break;
			default: 
				numColumns = GridColumns.getMediumColumnCount(getResources(), size);
				// Icons fill one column width, e.g. 1080px / 4 columns = 270px.
				iconSize = size.x / numColumns;
				viewType = 1;
				break;
		}
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
		layoutManager.setSpanCount(numColumns);
		FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// the adapter is already there, so we only need to change viewType and iconSize
			adapter.setViewType(viewType);
			adapter.setIconSize(iconSize);
			// An existing adapter only rebinds its rows, so a view mode change never queries the
			// database again.
			adapter.notifyItemRangeChanged(0, adapter.getItemCount());
		} else {
			// create adapter from scratch
			adapter = new FileListAdapter(this, new Handler(), database, null, iconSize, viewType, LocationHelper.getLocation(this), getSortMode(), timeZone, isSelectionEnabled(), !isGroupingEnabled(),
                    new ItemClickListener() {
	
                        @Override
                        public void onItemClick(final View view, final SelectionController adapter, final ClusterItem clusterItem, final Short groupId) {
                            // Outside selection mode a click opens the object. Inside it, a click
                            // toggles the check mark and shows the selected count in the action
                            // mode subtitle.
                            if (getActionMode() == null) {
                                onObjectClicked(clusterItem);
                            } else {
                                // in "Selection" mode, change the look of selected items
                                if (adapter.deselect(clusterItem)) {
                                    view.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
                                } else {
                                    adapter.select(clusterItem);
                                    view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
                                }
                                int selected = adapter.getSelectedItems().size();
                                if (selected == 0) {
                                    getActionMode().setSubtitle("0 " + getResources().getString(R.string.part_objects));
                                } else if (selected == 1) {
                                    getActionMode().setSubtitle("1 " + getResources().getString(R.string.part_object));
                                } else {
                                    getActionMode().setSubtitle(selected + " " + getResources().getString(R.string.part_objects));
                                }
                            }
                        }
										
                    }, new ItemLongClickListener() {
	
						@Override
						public boolean onItemLongClick(final View view, final SelectionController adapter, final ClusterItem clusterItem) {
							// While a selection mode is active the long click is not consumed, so
							// at most one action mode is started.
							if (getActionMode() != null) {
								return false;
							}
							// Start the contextual action bar using the ActionMode.Callback
							setActionMode(startActionMode(new SelectionActionModeCallback(ObjectGridActivity.this, ObjectGridActivity.this, viewerClass, pickerClass, view, adapter, clusterItem)));		
					
							return true;
						}
						
					});
			recyclerView.setAdapter(adapter);
			// Only creating the adapter triggers the initial refresh, whose result makes the
			// hidden grid visible.
			refreshCursor(sortMode, isDescending(), true);
		}				
	}

	/** update the media displayed to show the new order */
	protected void setSortMode(final int sortMode_) {
		this.sortMode = sortMode_;
		refreshCursor(sortMode_, isDescending(), false);
	}
	
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		// open database
        super.onCreate(savedInstanceState);
		// Obtained here and released in onDestroy.
		database = ObjectDatabase.getInstance(this);
		// recycle previous state if possible
        if (savedInstanceState == null) {
			// if freshly started, use the default view mode
			viewMode = getDefaultViewMode();
			// ditto for sort mode
			sortMode = getDefaultSortMode();
			final Intent intent = getIntent();
			// read out which folder we should display
			final Bundle extras = intent.getExtras();
			// A fresh start requires the "objectFolder" extra; without extras this line fails.
			objectFolder = (PhotoFolder) extras.getSerializable("objectFolder");
			// we don't know the number of entries yet, so scroll to the end later
			scrollToPosition = true;
		} else {
			// else, restore previous state
			viewMode = savedInstanceState.getInt("viewMode");
			sortMode = savedInstanceState.getInt("sortMode");
			objectFolder = savedInstanceState.getParcelable("objectFolder");
			scrollToPosition = savedInstanceState.getBoolean("scrollToPosition");
		}

        // The folder's own time zone wins, and the preference applies only when the folder has
        // none. This must come before updateViewMode, which hands timeZone to the adapter.
        TimeZone defaultTimeZone = FileUtils.getItemTimeZone(objectFolder);
        if (defaultTimeZone == null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            timeZone = SettingsPrefs.getTimeZone(preferences);
        } else {
            timeZone = defaultTimeZone;
        }
		// let the content run below the action bar
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		// load the appropriate layout
		setContentView(R.layout.activity_object_grid);

		// set the layout stuff
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);		
		// Stays hidden until the first refresh result arrives.
		recyclerView.setVisibility(View.GONE);
		// One column is a placeholder; updateViewMode sets the real span count.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
		// put dividers between items
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 1dp rounded to whole pixels, e.g. density 2.625 gives 3px.
		final float dividerPixels = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1.0f,
                metrics));
		final DividerDecoration itemDecoration = new DividerDecoration((int) dividerPixels);
		recyclerView.addItemDecoration(itemDecoration);

		// update title
		final ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(objectFolder.getTitle());
		actionBar.setSubtitle("\u231B");
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
		actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
		
		// after opening etc., display it using the newly provided view mode
		updateViewMode(viewMode);
		
	}

    @Override
    public void onDestroy() {
		super.onDestroy();
    	ObjectDatabase.release();
    }

    @Override
	protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
		// Lets later getIntent calls return the new intent.
		setIntent(intent);
		// update ViewMode
		updateViewMode(viewMode);
		// update menu
		invalidateOptionsMenu();
	}

	@Override
	public void onRestart() {
    	super.onRestart();
    	// Requeries on return so changes made while the activity was stopped show up.
    	refreshCursor(sortMode, isDescending(), false);
	}

    @Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("viewMode", viewMode);
		savedInstanceState.putInt("sortMode", sortMode);
		savedInstanceState.putParcelable("objectFolder", objectFolder);
		savedInstanceState.putBoolean("scrollToPosition", scrollToPosition);
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		// Clearing this makes the next click open an object again and allows a new long-click
		// selection.
		setActionMode(null);
	}

	// the actionMode is used for selecting multiple items
	ActionMode getActionMode() {
		return actionMode;
	}
	void setActionMode(ActionMode actionMode) {
		this.actionMode = actionMode;
	}

	// accessors for the cursor refresh thread
	static ObjectDatabase getDatabase(final ObjectGridActivity activity) {
		return activity.database;
	}

	static PhotoFolder getObjectFolder(final ObjectGridActivity activity) {
		return activity.objectFolder;
	}

	static TimeZone getTimeZone(final ObjectGridActivity activity) {
		return activity.timeZone;
	}

	static long getLastRefreshTime(final ObjectGridActivity activity) {
		return activity.lastRefreshTime;
	}

	static boolean isScrollToPosition(final ObjectGridActivity activity) {
		return activity.scrollToPosition;
	}

	static void setScrollToPosition(final ObjectGridActivity activity, final boolean scrollToPosition) {
		activity.scrollToPosition = scrollToPosition;
	}

	@Override
	public ListItem getItem() {
		return objectFolder;
	}
}
