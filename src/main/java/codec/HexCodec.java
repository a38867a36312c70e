package codec;

/**
 * Lower-case hex text for byte arrays, and a big-endian counter step on raw bytes.
 */
public final class HexCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexCodec() {
    }

    /**
     * Two lower-case digits per byte; null gives null.
     */
    public static String encode(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Accepts either case. Null, an odd length or a character that is not a hex digit gives null.
     */
    public static byte[] decode(final String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        final byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            final int high = Character.digit(hex.charAt(2 * i), 16);
            final int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * Adds one to the bytes read as a big-endian unsigned number, in place. All 0xff wraps to
     * all zero.
     */
    public static void increment(final byte[] bytes) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (++bytes[i] != 0) {
                return;
            }
        }
    }
}
