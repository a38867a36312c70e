package eu.brisario.photomap;

/**
 * One row of the navigation drawer (NavigationDrawerAdapter): icons, title, text colour and
 * background. The icon decides the row kind: menu_geo_tracker is the tracker row, worldmap the
 * world map; a null title makes a spacer row.
 */
public class NavigationItem {
    public final int iconRes;
    /** 0 for none. */
    public final int secondaryIconRes;
    public final String title;
    public final int textColor;
    public final int backgroundRes;

    public NavigationItem(int iconRes, int secondaryIconRes, String title, int textColor, int backgroundRes) {
        this.iconRes = iconRes;
        this.secondaryIconRes = secondaryIconRes;
        this.title = title;
        this.textColor = textColor;
        this.backgroundRes = backgroundRes;
    }
}
