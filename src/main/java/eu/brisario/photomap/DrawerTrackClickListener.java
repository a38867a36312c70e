/*
 * Click listener for the adapter's ordinary title rows. It routes a click through
 * dispatchTrackSelected, which also ends in the DrawerListener's onItemSelected with the bound
 * NavigationItem.
 */
package eu.brisario.photomap;

import android.view.View;

public final class DrawerTrackClickListener implements View.OnClickListener {
    public final NavigationDrawerAdapter adapter;
    public final NavigationItem item;

    public DrawerTrackClickListener(NavigationDrawerAdapter navigationDrawerAdapter, NavigationItem navigationItem) {
        this.adapter = navigationDrawerAdapter;
        this.item = navigationItem;
    }

    @Override
    public final void onClick(View view) {
        NavigationDrawerAdapter.dispatchTrackSelected(this.adapter, this.item, view);
    }
}
