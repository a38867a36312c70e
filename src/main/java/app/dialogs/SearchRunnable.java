/*
 * Runnable that pairs a MainActivity with a SearchView and, when run, passes both to
 * MainActivity.runSearch, so a search can be scheduled rather than started at once.
 */
package app.dialogs;

import eu.brisario.photomap.MainActivity;
import eu.brisario.photomap.SearchView;

public final class SearchRunnable implements Runnable {

    // Fields
    public final MainActivity activity;
    public final SearchView searchView;

    // Constructor
    public SearchRunnable(MainActivity activity, SearchView searchView) {
        this.activity = activity;
        this.searchView = searchView;
    }

    // Method
    @Override
    public final void run() {
        MainActivity.runSearch(activity, searchView);
    }
}
