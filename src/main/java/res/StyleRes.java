package res;

import eu.brisario.photomap.R;

/**
 * The app's styles, under the names their callers use.
 */
public abstract class StyleRes {
    public static final int video_player_theme = R.style.video_player_theme;
}
