/*
 * Activity host for FtpServersFragment, bound to a scan service through ScanServiceActivity. The
 * dialog that edits servers calls refreshServers to reload the list. On destroy, the activity asks
 * the bound service for a scan.
 */
package app.scan;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.scan2.ScanServiceActivity;
import app.media.MediaEvent;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

/**
 * Hosts FtpServersFragment. FtpSettingsDialogFragment calls refreshServers here after saving.
 */
abstract public class FtpServersBaseActivity extends ScanServiceActivity {
    public FtpServersBaseActivity(Class c) {
        super(c, 1);
    }

    @Override
    protected void onServiceReady() {
    }

    public void refreshServers() {
        // The cast assumes the container holds the fragment added in onCreate. refresh then
        // reloads the list.
        FtpServersFragment fragment = (FtpServersFragment)this.getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
        fragment.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activityFragmentHost);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = FtpServersFragment.newInstance();
            this.getSupportFragmentManager().beginTransaction().replace(IdRes.fragmentContainer, fragment).commit();
        }

        ActionBar actionBar = this.getSupportActionBar();
        // Assumes the theme provides an action bar, since getSupportActionBar returns null
        // otherwise.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(StringRes.ftpServersTitle);
    }

    @Override
    protected void onDestroy() {
        MediaEvent service = this.getService();
        // The service may not be bound, so the scan request is skipped when it is null. The
        // request is made before super.onDestroy.
        if (service != null) {
            service.requestScan(11);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow just finishes, returning to whichever activity lies beneath.
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
