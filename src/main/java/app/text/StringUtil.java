package app.text;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean isEqual(final String a, final String b) {
        return java.util.Objects.equals(a, b);
    }
}
