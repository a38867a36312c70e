package app.time;

import app.relative.RelativeTimeFormat;

/**
 * Makes the app's time formats.
 */
public final class TimeFormats {
    private TimeFormats() {
    }

    public static RelativeTimeFormat getRelativeFormat() {
        return new RelativeTimeFormat();
    }
}
