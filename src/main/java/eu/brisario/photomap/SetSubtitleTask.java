package eu.brisario.photomap;

import androidx.appcompat.app.ActionBar;

/**
 * Carries the bar and text so the title is set on whichever thread executes this.
 */
public final class SetSubtitleTask implements Runnable {
    public final ActionBar actionBar;
    public final String subtitle;

    public SetSubtitleTask(final ActionBar actionBar, final String subtitle) {
        super();
        this.actionBar = actionBar;
        this.subtitle = subtitle;
    }
    
    @Override
    public final void run() {
        TitleLoader.showTitle(this.actionBar, this.subtitle);
    }
}
