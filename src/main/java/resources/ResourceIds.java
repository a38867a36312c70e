package resources;

/**
 * Provides resource identifiers.
 */
public abstract class ResourceIds {

    /**
     * A resource identifier.
     */
    public static final int layoutId;

    /**
     * A resource identifier.
     */
    public static final int titleId;

    /**
     * A resource identifier.
     */
    public static final int summaryId;

    /**
     * A resource identifier.
     */
    public static final int iconLabelId;

    static {
        // These values are fixed identifiers; each must keep matching the generated resource it
        // names, so change them only together.
        layoutId = 2131755134;
        titleId = 2131755309;
        summaryId = 2131755321;
        iconLabelId = 2131755322;
    }

}
