package res;

import eu.brisario.photomap.R;

/**
 * The app's colors, under the names their callers use.
 */
public abstract class ColorRes {
    public static final int transparent_action_bar = R.color.transparent_action_bar;
}
