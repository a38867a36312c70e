/*
 * Activity host for FolderListFragment, bound to a scan service through ScanServiceActivity. It
 * adds the fragment on first creation and sets up the action bar with an up arrow. On destroy, it
 * asks the bound service for a scan.
 */
package app.scan;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.scan2.ScanServiceActivity;
import app.media.MediaEvent;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

abstract public class GrantedFoldersBaseActivity extends ScanServiceActivity {


    public GrantedFoldersBaseActivity(Class c) {
        super(c, 1);
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityFragmentHost);
        // Adding the fragment only when there is no saved state keeps the restored fragment from
        // being duplicated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(IdRes.fragmentContainer, FolderListFragment.newInstance()).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Resolves the title string here, while the FTP host passes the resource id directly.
        actionBar.setTitle(getResources().getString(StringRes.foldersTitle));
    }

    @Override
    protected void onDestroy() {
        MediaEvent service = this.getService();
        // Skipped when the service is not bound. The request is made before super.onDestroy.
        if (service != null) {
            service.requestScan(6);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Up finishes this activity instead of navigating to a declared parent.
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
