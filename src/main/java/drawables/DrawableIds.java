package drawables;

/**
 * Provides a resource identifier.
 */
public abstract class DrawableIds {

    /**
     * A resource identifier.
     */
    public static final int iconId;

    static {
        // Fixed identifier; it must keep matching the drawable it names.
        iconId = 2131231322;
    }

}
