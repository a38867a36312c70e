/*
 * Click listener that binds one NavigationItem to its NavigationDrawerAdapter. A click goes
 * through dispatchItemSelected and ends in the adapter's DrawerListener.onItemSelected with the
 * bound item.
 */
package eu.brisario.photomap;

import android.view.View;

public final class DrawerItemClickListener implements View.OnClickListener {
    public final NavigationDrawerAdapter adapter;
    public final NavigationItem item;

    public DrawerItemClickListener(NavigationDrawerAdapter navigationDrawerAdapter, NavigationItem navigationItem) {
        this.adapter = navigationDrawerAdapter;
        this.item = navigationItem;
    }

    @Override
    public final void onClick(View view) {
        NavigationDrawerAdapter.dispatchItemSelected(this.adapter, this.item, view);
    }
}
