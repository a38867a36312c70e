package res;

import eu.brisario.photomap.R;

/**
 * The app's menus, under the names their callers use.
 */
public abstract class MenuRes {
    public static final int collage = R.menu.collage;
    public static final int video_player = R.menu.video_player;
}
