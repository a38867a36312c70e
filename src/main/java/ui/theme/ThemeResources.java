package ui.theme;

public abstract class ThemeResources {
    // Style resource id of the app theme
    public static final int themeId;

    static {
        themeId = 2131755308;
    }
}
