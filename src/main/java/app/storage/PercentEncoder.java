/*
 * Percent-encodes a string for use as one URI path segment: letters, digits and the unreserved
 * marks pass through, and any other character becomes %XX for each of its UTF-8 bytes. The scan
 * alternates between runs of safe characters, copied as they are, and runs of unsafe ones, encoded
 * one by one. A string with no unsafe character is returned as the same object without a copy.
 * Encodings of single chars outside the fixed switch cases are memoized in a shared map, so later
 * calls skip the byte conversion.
 */
package app.storage;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PercentEncoder {

    /**
     * Uppercase hex digits, indexed by a 4-bit value.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Maps a boxed char to its encoded text. It is a concurrent map because encode is called both
     * from queryChildren and from UriEncoder's worker thread.
     */
    private static final Map encodedCache = new ConcurrentHashMap();

    public static String encode(String text) {
        // Null input gives null output.
        if (text == null) {
            return null;
        }

        StringBuilder buffer = null;
        int length = text.length();
        int pos = 0;
        while (pos < length) {
            int safeBegin;
            // Advances safeBegin to the first unsafe char at or after pos.
            for (safeBegin = pos; safeBegin < length; ++safeBegin) {
                if (!isUnreserved(text.charAt(safeBegin))) {
                    break;
                }
            }
            // The rest of the input is safe. If no char was ever unsafe, the input itself is
            // returned; otherwise the tail is appended. buffer is non-null whenever pos is above
            // 0, because pos only moves after buffer is created.
            if (safeBegin == length) {
                if (pos == 0) {
                    return text;
                }

                return buffer.append(text, pos, length).toString();
            }

            if (buffer == null) {
                buffer = new StringBuilder();
            }
            if (safeBegin > pos) {
                buffer.append(text, pos, safeBegin);
            }
            // Finds the end of the unsafe run: pos stops at the next safe char or at the end, and
            // the range from safeBegin to pos is encoded below. Example: for "a b/c" the runs are
            // "a", " ", "b", "/", "c", which gives a%20b%2Fc.
            for (pos = safeBegin + 1; pos < length; ++pos) {
                if (isUnreserved(text.charAt(pos))) {
                    break;
                }
            }

            while (safeBegin < pos) {
                char ch = text.charAt(safeBegin);
                switch (ch) {
                    // Common reserved marks and the listed accented letters take fixed encodings,
                    // with no map lookup or caching.
                    case ' ':
                        buffer.append("%20");
                        break;
                    case '&':
                        buffer.append("%26");
                        break;
                    case '+':
                        buffer.append("%2B");
                        break;
                    case ',':
                        buffer.append("%2C");
                        break;
                    case '/':
                        buffer.append("%2F");
                        break;
                    case ':':
                        buffer.append("%3A");
                        break;
                    case ';':
                        buffer.append("%3B");
                        break;
                    case 'ä':
                        buffer.append("%C3%A4");
                        break;
                    case 'ö':
                        buffer.append("%C3%B6");
                        break;
                    case 'Ü':
                        buffer.append("%C3%9C");
                        break;
                    case 'ü':
                        buffer.append("%C3%BC");
                        break;
                    case 'é':
                        buffer.append("%C3%A9");
                        break;
                    case 'ß':
                        buffer.append("%C3%9F");
                        break;
                    default:
                        // A high surrogate followed by its low surrogate in the same run is
                        // encoded as one code point, 2 chars giving 4 UTF-8 bytes. Such pairs are
                        // never cached, because the map key is a single char.
                        int charCount = Character.isHighSurrogate(ch) && safeBegin + 1 < pos
                                && Character.isLowSurrogate(text.charAt(safeBegin + 1)) ? 2 : 1;
                        String encoded = charCount == 1 ? (String) encodedCache.get(ch) : null;
                        if (encoded != null) {
                            buffer.append(encoded);
                        } else {
                            try {
                                byte[] utf8 = text.substring(safeBegin, safeBegin + charCount).getBytes("UTF-8");
                                StringBuilder sb = new StringBuilder();
                                for (byte octet : utf8) {
                                    sb.append('%');
                                    // Each byte becomes % plus two hex digits. Masking first drops
                                    // the sign bits of a negative byte, so byte 0xC3 gives C then
                                    // 3.
                                    sb.append(HEX_DIGITS[(octet & 0xF0) >> 4]);
                                    sb.append(HEX_DIGITS[octet & 0x0F]);
                                }
                                encoded = sb.toString();
                                if (charCount == 1) {
                                    encodedCache.put(ch, encoded);
                                }
                                buffer.append(encoded);
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 should always be available.
                                throw new AssertionError(e);
                            }
                        }
                        // Also steps over the low surrogate; the shared increment below then moves
                        // past the whole character.
                        safeBegin += charCount - 1;
                        break;
                }
                ++safeBegin;
            }
        }

        // Reached when the input ends inside an unsafe run, or when the input is empty, which
        // returns text.
        return buffer != null ? buffer.toString() : text;
    }

    /**
     * Unreserved means ASCII letters, digits and - . _ ~ ! ' ( ) *. Everything else, including
     * every non-ASCII char, is encoded.
     */
    private static boolean isUnreserved(char ch) {
        switch (ch) {
            case '!':
            case '\'':
            case '(':
            case ')':
            case '*':
            case '-':
            case '.':
            case '_':
            case '~':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'U':
            case 'V':
            case 'W':
            case 'X':
            case 'Y':
            case 'Z':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'u':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
                return true;
            default:
                return false;
        }
    }
}
