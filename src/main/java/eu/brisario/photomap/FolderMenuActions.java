/*
 * Handles taps and long presses on folder-like list items. A tap opens either the photo grid or
 * the map. A long press builds a popup whose visible entries depend on the item's type code,
 * counts and filter, then launches the chosen screen or dialog. Launches of the grid, map, AR
 * view, gallery and slideshow follow one rule: if the hosting activity was itself started with
 * ACTION_GET_CONTENT, the new intent keeps that action and is given to the host's
 * IntentReceiver.receiveIntent instead of being started. Folders travel as
 * PhotoFolder.toParcelable under the extra "objectFolder".
 */
package eu.brisario.photomap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import eu.brisario.photomap.ar.PhotoCompassActivity;
import eu.brisario.photomap.diary.DayActivity;

import java.util.TimeZone;

import app.dialogs.IntentCallback;
import app.dialogs.IntentReceiver;
import app.dialogs.TimeZoneDialogFragment;
import app.date.DateFilter;
import time.DateRange;
import app.period.DateRangeFilter;
import app.filelist.PhotoFolder;
import geo.GeoPoint2;
import items.ListItem;
import app.browser2.ItemListener;
import app.scan.PathEditDialog;
import rename.RenameFolderDialog;

public class FolderMenuActions implements ItemListener {

    /**
     * Shared instance. The constructor is private and the class keeps no state, so this one object
     * serves every caller.
     */
    static final FolderMenuActions INSTANCE = new FolderMenuActions();

    private FolderMenuActions() {
    }

    /**
     * Package-level entry point that only forwards to startFolderActivity; the AR menu entry uses
     * it.
     */
    static void launchFolderActivity(Activity activity, PhotoFolder folder, Class<?> clazz) {
        startFolderActivity(activity, folder, clazz);
    }

    /**
     * Shows a time zone dialog for the two item types that carry a time filter. Type 14 items hold
     * a DateFilter and seed the dialog with its zone and day. Type 20 items hold a DateRangeFilter
     * and seed it with its zone and range. Any other type matches no case, so nothing is shown.
     */
    public static void showTimeZoneDialog(AppCompatActivity activity, ListItem item) {
        DialogFragment newFragment;
        switch (item.getType()) {
            case 14:
                DateFilter timeFilter = (DateFilter) item.getFilter();
                newFragment = TimeZoneDialogFragment.newInstance(timeFilter.getTimeZone(),
                        timeFilter.getDay());
                // With cancelable off, back presses and outside touches do not dismiss the dialog.
                newFragment.setCancelable(false);
                newFragment.show(activity.getSupportFragmentManager(), "TimeZone Dialog");
                break;
            case 20:
                DateRangeFilter dateRangeFilter = (DateRangeFilter) item.getFilter();
                DateRange range = dateRangeFilter.getRange();
                newFragment = TimeZoneDialogFragment.newInstance(dateRangeFilter.getTimeZone(),
                        range);
                newFragment.setCancelable(false);
                newFragment.show(activity.getSupportFragmentManager(), "TimeZone Dialog");
                break;
        }
    }

    private static void startFolderActivity(Activity activity, PhotoFolder folder, Class<?> clazz) {
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("objectFolder", folder.toParcelable());
        // The host's getIntent() must be non-null. The constant-first comparison makes a null
        // action count as not GET_CONTENT. In the GET_CONTENT case the host must implement
        // IntentReceiver or the cast throws.
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((IntentReceiver) activity).receiveIntent(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void openPhotoGrid(Activity activity, PhotoFolder folder) {
        startFolderActivity(activity, folder, PhotoGridActivity.class);
    }

    public static void openPhotoMap(Activity activity, PhotoFolder folder) {
        startFolderActivity(activity, folder, PhotoMapActivity.class);
    }

    /**
     * Uses the same routing as startFolderActivity and also puts the GeoPoint2 under "center",
     * which is why it builds its own intent.
     */
    public static void openPhotoMapAt(Activity activity, PhotoFolder folder, GeoPoint2 center) {
        Intent intent = new Intent(activity, PhotoMapActivity.class);
        intent.putExtra("objectFolder", folder.toParcelable());
        intent.putExtra("center", center);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((IntentReceiver) activity).receiveIntent(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Builds the long-press popup anchored at view. Type 19 items get the directory menu, and
     * their filter is a URI string. Every other type gets the folder menu and is cast to
     * PhotoFolder when an entry launches something. Entries are hidden before show(), so a hidden
     * entry never reaches the click handlers.
     */
    @Override
    public void onItemLongClick(final AppCompatActivity activity, final ListItem item, boolean showMapEntry,
                                TimeZone localZone, View view) {
        final PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        if (item.getType() == 19) {
            popup.getMenuInflater().inflate(R.menu.popup_dir, menu);
            // Only URIs whose text starts with "file" can be added as ignored directories; for any
            // other scheme the entry is hidden.
            if (!((String) item.getFilter()).startsWith("file")) {
                menu.findItem(R.id.menu_ignore_directory).setVisible(false);
            }
            // Renaming needs both a display name and a URI, so if either is empty the entry is
            // hidden.
            if (item.getName().isEmpty() || ((String) item.getFilter()).isEmpty()) {
                menu.findItem(R.id.menu_rename).setVisible(false);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item2) {
                    switch (item2.getItemId()) {
                        case R.id.menu_ignore_directory:
                            DialogFragment newFragment = PathEditDialog.newInstance(Uri.parse((String) item.getFilter()).getPath(), 3);
                            newFragment.setCancelable(false);
                            newFragment.show(activity.getSupportFragmentManager(), "IgnoreDirDialog");
                            return true;

                        case R.id.menu_rename:
                            RenameFolderDialog.newInstance(Uri.parse((String) item.getFilter())).show(activity.getSupportFragmentManager(), "Rename Folder Dialog");
                            return true;
                    }
                    // Ids not handled here return false, so the click is not reported as consumed.
                    return false;
                }
            });
        } else {
            popup.getMenuInflater().inflate(R.menu.popup_folder, menu);
            // The map entry appears only when the caller allows it through showMapEntry.
            if (!showMapEntry) {
                menu.findItem(R.id.menu_map).setVisible(false);
            }
            // The AR entry needs at least one geotagged item, as counted by getGeoCount.
            if (item.getGeoCount() == 0) {
                menu.findItem(R.id.menu_ar).setVisible(false);
            }
            // With no items, every entry that shows the photos themselves is hidden. The map entry
            // stays, which matches onItemClick's fallback to the map when the count is zero.
            if (item.getCount() == 0) {
                menu.findItem(R.id.menu_collage).setVisible(false);
                menu.findItem(R.id.menu_gallery).setVisible(false);
                menu.findItem(R.id.menu_slideshow).setVisible(false);
                menu.findItem(R.id.menu_tiles).setVisible(false);
            }
            // Within the folder menu, only type 1 keeps ignore and rename, and its filter is read
            // as a URI string. Rename here needs only a non-empty name, whereas the directory menu
            // also checks the URI.
            if (item.getType() == 1) {
                if (!((String) item.getFilter()).startsWith("file")) {
                    menu.findItem(R.id.menu_ignore_directory).setVisible(false);
                }
                if (item.getName().isEmpty()) {
                    menu.findItem(R.id.menu_rename).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menu_ignore_directory).setVisible(false);
                menu.findItem(R.id.menu_rename).setVisible(false);
            }
            // The diary entry reads a DateFilter's day, so it is limited to type 14.
            if (item.getType() != 14) {
                menu.findItem(R.id.menu_diary).setVisible(false);
            }
            // These are the two types showTimeZoneDialog handles; for any other type that call
            // would show nothing.
            if (item.getType() != 14 && item.getType() != 20) {
                menu.findItem(R.id.menu_set_time_zone).setVisible(false);
            }
            // Picking a preview is offered only for the listed types, and only when they have
            // photos to pick from; every other type hides it.
            switch (item.getType()) {
                case 2:
                case 3:
                case 14:
                case 15:
                case 16:
                case 17:
                case 20:
                    if (item.getCount() == 0) {
                        menu.findItem(R.id.menu_set_preview).setVisible(false);
                    }
                    break;
                default:
                    menu.findItem(R.id.menu_set_preview).setVisible(false);
                    break;
            }
            // All these aliases refer to the same activity and the same item, so the handler below
            // uses them interchangeably.
            final AppCompatActivity appCompatActivity = activity;
            final ListItem listItem = item;
            final AppCompatActivity appCompatActivity2 = activity;
            final ListItem listItem2 = item;
            final ListItem listItem3 = item;
            final ListItem listItem4 = item;
            final ListItem listItem5 = item;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item2) {
                    DialogFragment newFragment;
                    switch (item2.getItemId()) {
                        case R.id.menu_ar:
                            launchFolderActivity(appCompatActivity, (PhotoFolder) listItem, PhotoCompassActivity.class);
                            return true;

                        case R.id.menu_collage:
                            Intent intent = new Intent(appCompatActivity, CollageActivity.class);
                            intent.putExtra("objectFolder", ((PhotoFolder) listItem).toParcelable());
                            appCompatActivity.startActivity(intent);
                            return true;

                        case R.id.menu_diary:
                            Intent intent2 = new Intent(appCompatActivity2, DayActivity.class);
                            // The day goes under "day", and the intent is given to the host's
                            // IntentCallback.handleIntent rather than started, so the host must
                            // implement IntentCallback.
                            intent2.putExtra("day", ((DateFilter) listItem3.getFilter()).getDay());
                            ((IntentCallback) activity).handleIntent(intent2);
                            return true;

                        case R.id.menu_gallery:
                            Intent intent3 = new Intent(appCompatActivity2, MediaGalleryActivity.class);
                            intent3.putExtra("objectFolder", ((PhotoFolder) listItem3).toParcelable());
                            // sortMode 1 is passed to the gallery as is; the slideshow entry below
                            // sends the same value.
                            intent3.putExtra("sortMode", 1);
                            if (Intent.ACTION_GET_CONTENT.equals(appCompatActivity2.getIntent().getAction())) {
                                intent3.setAction(Intent.ACTION_GET_CONTENT);
                                ((IntentReceiver) appCompatActivity2).receiveIntent(intent3);
                            } else {
                                appCompatActivity2.startActivity(intent3);
                            }
                            return true;

                        case R.id.menu_ignore_directory:
                            newFragment = PathEditDialog.newInstance(Uri.parse((String) listItem3.getFilter()).getPath(), 3);
                            newFragment.setCancelable(false);
                            newFragment.show(appCompatActivity2.getSupportFragmentManager(), "IgnoreDirDialog");
                            return true;

                        case R.id.menu_map:
                            openPhotoMap(appCompatActivity, (PhotoFolder) listItem);
                            return true;

                        case R.id.menu_rename:
                            RenameFolderDialog.newInstance(Uri.parse((String) listItem4.getFilter())).show(appCompatActivity2.getSupportFragmentManager(), "Rename Folder Dialog");
                            return true;

                        case R.id.menu_set_preview:
                            // Opens the grid with viewMode 1 and the custom action "Pick Preview",
                            // then passes the intent to the host's IntentCallback.handleIntent
                            // instead of starting it.
                            Intent intent4 = new Intent(appCompatActivity2, PhotoGridActivity.class);
                            intent4.putExtra("objectFolder", ((PhotoFolder) listItem4).toParcelable());
                            intent4.putExtra("viewMode", 1);
                            intent4.setAction("Pick Preview");
                            ((IntentCallback) appCompatActivity2).handleIntent(intent4);
                            return true;

                        case R.id.menu_set_time_zone:
                            FolderMenuActions.showTimeZoneDialog(appCompatActivity2, listItem3);
                            return true;

                        case R.id.menu_slideshow:
                            Intent i = new Intent(appCompatActivity2, MediaGalleryActivity.class);
                            i.putExtra("objectFolder", ((PhotoFolder) listItem5).toParcelable());
                            // Same as the gallery entry, plus the slideshow flag.
                            i.putExtra("slideshow", true);
                            i.putExtra("sortMode", 1);
                            if (Intent.ACTION_GET_CONTENT.equals(appCompatActivity2.getIntent().getAction())) {
                                i.setAction(Intent.ACTION_GET_CONTENT);
                                ((IntentReceiver) appCompatActivity2).receiveIntent(i);
                            } else {
                                appCompatActivity2.startActivity(i);
                            }
                            return true;

                        case R.id.menu_tiles:
                            openPhotoGrid(appCompatActivity2, (PhotoFolder) listItem4);
                            return true;
                    }
                    return false;
                }
            });
        }
        // The popup is shown only after a listener is set in either branch, so every visible entry
        // already has a handler.
        popup.show();
    }

    @Override
    public void onItemClick(AppCompatActivity activity, ListItem item) {
        // A folder with items, for example count 12, opens the grid. A count of 0 or less opens
        // the map.
        if (item.getCount() > 0) {
            openPhotoGrid(activity, (PhotoFolder) item);
        } else {
            openPhotoMap(activity, (PhotoFolder) item);
        }
    }
}
