package eu.brisario.photomap;

import androidx.appcompat.app.ActionBar;

/**
 * Carries the bar and text so the title is set on whichever thread executes this.
 */
public final class SetTitleTask implements Runnable {
    public final ActionBar actionBar;
    public final String title;

    public SetTitleTask(final ActionBar actionBar, final String title) {
        super();
        this.actionBar = actionBar;
        this.title = title;
    }
    
    @Override
    public final void run() {
        TitleLoader.showTitle(this.actionBar, this.title);
    }
}
