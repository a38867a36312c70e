/*
 * Lets the user pick files under the public Pictures directory and scan them, using a contextual
 * action mode over a file explorer fragment. setupContent adds the fragment and sets up the action
 * bar. The multi-choice callbacks keep the fragment's selected set in step with checked items,
 * turn navigation off while the mode is open, and show the selection count and total size as the
 * subtitle. Choosing scan shows a toast for each selected file name, then ends the mode and the
 * activity. PhotoMapService.class is handed to the superclass constructor.
 */
package eu.brisario.photomap;

import android.app.ActionBar;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import eu.brisario.activity.ActivitySetup;
import eu.brisario.android.commons.files.FileExplorerFragment;
import eu.brisario.common.text.FileSizeFormat;
import library.android.commons.app.service.ServiceActivity;

public class ScanActivity extends ServiceActivity implements ServiceConnection, AbsListView.MultiChoiceModeListener {

    /**
     * Assigned in setupContent; every action-mode callback dereferences it, so they rely on
     * setupContent having run first.
     */
    FileExplorerFragment fragment;

    public ScanActivity() {
        super(PhotoMapService.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivitySetup.apply(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupContent() {
        setContentView(R.layout.activity_scan);

        fragment = new FileListFragment();

        Bundle args = new Bundle();
        // The explorer's starting directory goes into the fragment arguments under the key "dir".
        args.putString("dir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().add(R.id.explorer, fragment).commit();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_scan_files));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The action bar's up arrow simply closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.scan:
                // A raw iterator, so each element is cast to File before its name is read.
                Iterator iterator = fragment.getSelectedFiles().iterator();
                while (iterator.hasNext()) {
                    Toast.makeText(this, "Scanning file " + ((File) iterator.next()).getName(), Toast.LENGTH_LONG).show();
                }
                // Finishing the mode runs onDestroyActionMode, which clears the selection and
                // turns navigation back on before the activity closes.
                actionMode.finish();
                finish();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Navigation stays off for as long as the mode is open; onDestroyActionMode turns it back
        // on.
        fragment.setNavigationEnabled(false);
        actionMode.setTitle(getResources().getString(R.string.title_scan_files));
        actionMode.getMenuInflater().inflate(R.menu.action_mode_scan, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        fragment.getSelectedFiles().clear();
        fragment.setNavigationEnabled(true);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false reports that the menu was left unchanged.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // The checked state is mirrored into the fragment first, because the count and size below
        // are read from its selected set.
        fragment.setItemChecked(position, checked);
        String subtitle = "";
        switch (fragment.getSelectedFiles().size()) {
            case 0:
                // Unchecking the last item closes the mode. Execution still falls through, so the
                // subtitle becomes " / " plus the formatted size of zero.
                actionMode.finish();
                break;

            case 1:
                subtitle += "1 " + getResources().getString(R.string.lc_file);
                break;

            default:
                subtitle += fragment.getSelectedFiles().size() + " " + getResources().getString(R.string.lc_files);
                break;
        }

        // Sums the on-disk lengths. For example, files of 1000 and 2048 bytes give 3048, which is
        // formatted after the file count.
        long size = 0;
        for (File f : (Set<File>) fragment.getSelectedFiles()) {
            size += f.length();
        }
        subtitle += " / " + FileSizeFormat.format(size);

        actionMode.setSubtitle(subtitle);
    }

}
