/*
 * Robolectric tests go through each scan-source screen: local folders, FTP servers, network
 * drives, granted document trees, and two kinds of cloud accounts. Each test opens its activity
 * and drives the add, edit and remove dialogs or result callbacks through small helpers. After
 * every step it checks the matching store and the rows in the list. Finally it destroys the
 * activity and asserts that the RecordingScanService saw that screen's scan mode. The service is
 * bound before each test, so requests made on close are recorded.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import app.scan.DrivesStore;
import app.scan.DropboxPrefs;
import app.scan.NetworkDrivesStore;
import app.scan.StoragePaths;
import app.scan2.RecordingScanService;
import app.util.FtpUriHelper;
import app.util.SmbUris;
import eu.brisario.photomap.cloud.DropboxActivity;
import eu.brisario.photomap.cloud.GoogleDriveActivity;
import ftp.FtpServerStore;

/**
 * The source screens: each adds, edits and removes an entry that persists, and requests the scan
 * of its source when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceScreensTest {
    private Application app;
    /**
     * Records the scan modes requested during the test; closeAndExpectScan reads its
     * requestedScans.
     */
    private RecordingScanService service;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = RecordingScanService.bindFor(app, PhotoMapService.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> ActivityController<T> open(final Class<T> type) {
        // setup runs create, start and resume, and idling then lets posted work and fragment
        // transactions finish before the test clicks.
        final ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller;
    }

    private void closeAndExpectScan(final ActivityController<?> controller, final int mode) {
        // The full pause, stop and destroy sequence runs first because the scan request is
        // expected when the screen closes.
        controller.pause().stop().destroy();
        assertTrue(service.requestedScans.contains(mode));
    }

    private static Dialog dialog(final FragmentActivity activity, final String tag) {
        // Idles first so a dialog fragment shown by the previous click is committed and can be
        // found by its tag; the assertion names the tag if it is missing.
        idle();
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private static void ok(final Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(final Dialog dialog, final int id, final String text) {
        final EditText input = dialog.findViewById(id);
        input.setText(text);
    }

    /**
     * Depth-first search for the first EditText under view, or null; the folder dialog's input is
     * found this way rather than by id.
     */
    private static EditText firstEditText(final View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of list whose label (labelId) reads text, or null. */
    private static View row(final ViewGroup list, final int labelId, final String text) {
        // Only direct children of list are rows; each is searched for labelId, and rows without
        // that label are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView label = list.getChildAt(i).findViewById(labelId);
            if (label != null && label.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Local folders are scanned by path only below API 29, so the screen runs as on API 28.
     */
    @Test
    public void localFolders() {
        // The real SDK level is saved and restored in finally, so later tests run at the level
        // they expect.
        final int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            localFoldersBelowApi29();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void localFoldersBelowApi29() {
        final ActivityController<LocalDirsActivity> controller = open(LocalDirsActivity.class);
        final LocalDirsActivity activity = controller.get();
        final ViewGroup list = activity.findViewById(R.id.list_of_scan_paths_scan_dirs);

        activity.findViewById(R.id.list_of_scan_paths_add_dir).performClick();
        Dialog dialog = dialog(activity, "ScanDirDialog");
        // The path is typed with a doubled slash and a trailing slash; the stored path comes out
        // normalised as /sdcard/Trips/2024.
        firstEditText(dialog.getWindow().getDecorView()).setText("/sdcard/Trips//2024/");
        ok(dialog);
        assertTrue(StoragePaths.getAllScanPaths(app).contains("/sdcard/Trips/2024"));
        final View added = row(list, R.id.server_dir_view_server_name, "/sdcard/Trips/2024");

        // The settings button reopens the same dialog, filled in with the stored path.
        added.findViewById(R.id.server_dir_view_server_settings).performClick();
        dialog = dialog(activity, "ScanDirDialog");
        final EditText input = firstEditText(dialog.getWindow().getDecorView());
        assertEquals("/sdcard/Trips/2024", input.getText().toString());
        input.setText("/sdcard/Trips/2025");
        ok(dialog);
        Set paths = StoragePaths.getAllScanPaths(app);
        assertTrue(paths.contains("/sdcard/Trips/2025"));
        // Editing replaces the old path rather than adding a second one.
        assertFalse(paths.contains("/sdcard/Trips/2024"));

        row(list, R.id.server_dir_view_server_name, "/sdcard/Trips/2025")
                .findViewById(R.id.server_dir_view_delete_server).performClick();
        assertFalse(StoragePaths.getAllScanPaths(app).contains("/sdcard/Trips/2025"));
        assertNull(row(list, R.id.server_dir_view_server_name, "/sdcard/Trips/2025"));
        closeAndExpectScan(controller, 5);
    }

    @Test
    public void ftpServers() throws Exception {
        final ActivityController<FTPServersActivity> controller = open(FTPServersActivity.class);
        final FTPServersActivity activity = controller.get();

        activity.findViewById(R.id.ftp_servers_add_server).performClick();
        Dialog dialog = dialog(activity, "FTP Server Dialog");
        type(dialog, R.id.serverInput, "127.0.0.1:2121");
        type(dialog, R.id.pathInput, "photos");
        type(dialog, R.id.usernameInput, "ann");
        type(dialog, R.id.passwordInput, "secret");
        ok(dialog);
        // The store holds one JSON string per server; the password is read back separately through
        // FtpUriHelper, keyed by host and port, user and key bytes.
        Set<String> servers = FtpServerStore.loadServers(app);
        assertEquals(1, servers.size());
        assertEquals("photos", new JSONObject(servers.iterator().next()).getString("path"));
        assertEquals("secret", FtpUriHelper.loadPassword(app, "127.0.0.1:2121", "ann", FtpUriHelper.getKeyBytes()));

        final ViewGroup list = activity.findViewById(R.id.ftp_servers_list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.server_dir_view_server_settings).performClick();
        dialog = dialog(activity, "FTP Server Dialog");
        // The edit dialog is filled in again with the stored password.
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.passwordInput)).getText().toString());
        type(dialog, R.id.pathInput, "photos/2024");
        ok(dialog);
        servers = FtpServerStore.loadServers(app);
        // Editing keeps a single entry and only changes its path.
        assertEquals(1, servers.size());
        assertEquals("photos/2024", new JSONObject(servers.iterator().next()).getString("path"));

        list.getChildAt(0).findViewById(R.id.server_dir_view_delete_server).performClick();
        assertTrue(FtpServerStore.loadServers(app).isEmpty());
        assertEquals(0, list.getChildCount());
        closeAndExpectScan(controller, 11);
    }

    @Test
    public void networkDrives() throws Exception {
        final ActivityController<NetworkDrivesActivity> controller = open(NetworkDrivesActivity.class);
        final NetworkDrivesActivity activity = controller.get();

        activity.findViewById(R.id.ftp_servers_add_server).performClick();
        Dialog dialog = dialog(activity, "Network Drive Dialog");
        // The share path is stored with a trailing slash added: nas/photos becomes nas/photos/.
        type(dialog, R.id.network_drive_dialog_serverShare, "nas/photos");
        type(dialog, R.id.network_drive_dialog_username, "ann");
        type(dialog, R.id.network_drive_dialog_password, "secret");
        ok(dialog);
        Set<String> drives = NetworkDrivesStore.getDrives(app);
        assertEquals(1, drives.size());
        assertEquals("nas/photos/", new JSONObject(drives.iterator().next()).getString("serverSharePath"));
        assertEquals("secret", SmbUris.getStoredCredentials(app, "", "nas/photos/", "ann"));

        final ViewGroup list = activity.findViewById(R.id.ftp_servers_list);
        // A row's label joins the user and the share as user@share, so rows are found by that
        // text.
        row(list, R.id.server_dir_view_server_name, "ann@nas/photos/")
                .findViewById(R.id.server_dir_view_server_settings).performClick();
        dialog = dialog(activity, "Network Drive Dialog");
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.network_drive_dialog_password)).getText().toString());
        // Changing the share path changes the row's label, so the delete step finds the row under
        // its new text.
        type(dialog, R.id.network_drive_dialog_serverShare, "nas/photos/2024");
        ok(dialog);
        drives = NetworkDrivesStore.getDrives(app);
        assertEquals(1, drives.size());
        assertEquals("nas/photos/2024/", new JSONObject(drives.iterator().next()).getString("serverSharePath"));

        row(list, R.id.server_dir_view_server_name, "ann@nas/photos/2024/")
                .findViewById(R.id.server_dir_view_delete_server).performClick();
        assertTrue(NetworkDrivesStore.getDrives(app).isEmpty());
        assertEquals(0, list.getChildCount());
        closeAndExpectScan(controller, 7);
    }

    @Test
    public void grantedFolders() {
        final ActivityController<UriPermissionsActivity> controller = open(UriPermissionsActivity.class);
        final UriPermissionsActivity activity = controller.get();
        final Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures");

        // The tree is handed straight to the fragment's onActivityResult, and the fragment
        // persists the permission for it.
        activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .onActivityResult(42, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        final ViewGroup list = activity.findViewById(R.id.folderList);
        assertEquals(1, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.removeFolderButton).performClick();
        // Removing the row also releases the persisted permission.
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals(0, list.getChildCount());
        closeAndExpectScan(controller, 6);
    }

    @Test
    public void dropboxAccounts() throws Exception {
        // An account is stored before the screen opens, so the list starts with one row for it.
        DropboxPrefs.add(app, "Ann", "token-a");
        final ActivityController<DropboxActivity> controller = open(DropboxActivity.class);
        final DropboxActivity activity = controller.get();
        final ViewGroup list = activity.findViewById(R.id.drives);

        // Adding starts the Dropbox sign-in, whose token then names the account.
        activity.findViewById(R.id.addDrive).performClick();
        // The sign-in activity is only started here; no result comes back from it in this test.
        assertEquals("com.dropbox.core.android.AuthActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Deleting the row whose label is the stored account name empties the saved accounts.
        row(list, R.id.path, "Ann").findViewById(R.id.delete).performClick();
        assertTrue(DropboxPrefs.load(app).isEmpty());
        assertEquals(0, list.getChildCount());
        closeAndExpectScan(controller, 8);
    }

    @Test
    public void googleDriveAccounts() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        final ActivityController<GoogleDriveActivity> controller = open(GoogleDriveActivity.class);
        final GoogleDriveActivity activity = controller.get();
        final ViewGroup list = activity.findViewById(R.id.drives);

        // The account chooser's answer.
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(1000, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        // Idling lets the chosen account be saved before the store is read.
        idle();
        assertEquals(1, DrivesStore.getDrives(app).size());

        // The new row is labelled with the account name that the chooser returned.
        row(list, R.id.path, "ann@example.com").findViewById(R.id.delete).performClick();
        assertTrue(DrivesStore.getDrives(app).isEmpty());
        assertEquals(0, list.getChildCount());
        closeAndExpectScan(controller, 9);
    }
}
