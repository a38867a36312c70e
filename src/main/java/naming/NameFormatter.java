package naming;

/**
 * Numbered variants of a file name, for picking one that is not taken yet.
 */
public final class NameFormatter {
    private NameFormatter() {
    }

    /**
     * The name with " (n)" before its extension: "a.jpg" and 2 give "a (2).jpg", "a" gives "a (2)".
     * A leading dot (".nomedia") is not taken for an extension.
     */
    public static String formatName(final String name, final int n) {
        final int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return name + " (" + n + ")";
        }
        return name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
    }
}
