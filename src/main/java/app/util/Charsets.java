package app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Text helpers: strings in binary streams, and distances and durations as short display text.
 */
public final class Charsets {

    /** The charset of every string stored in binary form. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /** Length prefix that stands for a null string. */
    private static final int NULL_LENGTH = -1;

    private static final double FEET_PER_MILE = 5280.0;

    private Charsets() {
    }

    /**
     * Writes a signed 16-bit byte count, then the UTF-8 bytes. This is the same layout as a
     * ByteKey entry in the stored lists, so a string list can be read back as keys and the
     * reverse. A null string is written as count -1; more than 32767 bytes are refused.
     */
    public static void writeString(final DataOutputStream out, final String value)
            throws IOException {
        if (value == null) {
            out.writeShort(NULL_LENGTH);
            return;
        }
        final byte[] bytes = value.getBytes(CHARSET);
        if (bytes.length > Short.MAX_VALUE) {
            throw new IOException("String too long: " + bytes.length + " bytes");
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Reads what writeString wrote; count -1 gives null.
     */
    public static String readString(final DataInputStream in) throws IOException {
        final int length = in.readShort();
        if (length == NULL_LENGTH) {
            return null;
        }
        if (length < 0) {
            throw new IOException("Bad string length: " + length);
        }
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, CHARSET);
    }

    /**
     * Cuts the string to at most max chars, without splitting a surrogate pair. Null stays null.
     */
    public static String limit(final String value, final int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        int end = Math.max(max, 0);
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * The number of leading chars both strings share.
     */
    public static int commonPrefixLength(final String a, final String b) {
        final int max = Math.min(a.length(), b.length());
        int i = 0;
        while (i < max && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    /**
     * Metres as "850 m", "4.2 km" or "37 km".
     */
    public static String formatMeters(final double meters) {
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "%d m", Math.round(meters));
        }
        if (meters < 10000) {
            return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
        }
        return String.format(Locale.getDefault(), "%d km", Math.round(meters / 1000));
    }

    /**
     * Miles as "300 ft" below a tenth of a mile, then "4.2 mi" or "37 mi".
     */
    public static String formatMiles(final double miles) {
        if (miles < 0.1) {
            return String.format(Locale.getDefault(), "%d ft", Math.round(miles * FEET_PER_MILE));
        }
        if (miles < 10) {
            return String.format(Locale.getDefault(), "%.1f mi", miles);
        }
        return String.format(Locale.getDefault(), "%d mi", Math.round(miles));
    }

    /**
     * Milliseconds as the two largest units: "45 s", "12 min", "3 h 5 min" or "2 d 4 h".
     */
    public static String formatDuration(final long millis) {
        final long seconds = millis / 1000;
        final long minutes = seconds / 60;
        final long hours = minutes / 60;
        final long days = hours / 24;
        if (days > 0) {
            return hours % 24 == 0 ? days + " d" : days + " d " + hours % 24 + " h";
        }
        if (hours > 0) {
            return minutes % 60 == 0 ? hours + " h" : hours + " h " + minutes % 60 + " min";
        }
        if (minutes > 0) {
            return minutes + " min";
        }
        return seconds + " s";
    }
}
