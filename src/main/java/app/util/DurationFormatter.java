/*
 * Turns a millisecond count into a short duration text with unit names from string resources,
 * showing at most two units. Spans of a day or more are rounded: 30 or more minutes round the hour
 * up, which can carry into the day, and from 30 days on the hours are rounded into the day and
 * dropped. Shorter spans are truncated, and below one minute the text falls back to a bare "s" or
 * "ms" count.
 */
package app.util;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import res.StringRes;

public abstract class DurationFormatter {
    public static String formatDuration(
            @NonNull final Resources res,
            final long millis) {
        long days;
        long hours;
        long minutes;
        long seconds;

        // Total whole seconds, truncated; days, hours and minutes below are remainders of it, so
        // each stays within its own unit's range.
        seconds = millis / 1000;
        days = seconds / 86_400;
        hours = seconds % 86_400 / 3600;
        minutes = seconds % 3600 / 60;

        // Example: 1 day 23 h 40 min rounds the hour to 24, carries to 2 days with 0 h, and
        // returns 2 with the plural day string.
        if (days >= 1) {
            if (minutes >= 30) {
                ++hours;
                if (hours >= 24) {
                    ++days;
                    hours = 0;
                }
            }

            // From 30 days the hours only decide rounding: 30 days 12 h gives 31 days, 30 days 11
            // h gives 30.
            if (days >= 30) {
                if (hours >= 12) {
                    ++days;
                }

                hours = 0;
                minutes = 0;
            } else {
                minutes = 0;
            }
        }

        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    // Reached only when the total is under a minute, so seconds here is the whole
                    // duration.
                    if (seconds == 0) {
                        return String.format("%d ms",
                                millis);
                    }

                    return String.format("%d s",
                            seconds);
                }

                return String.format("%d %s",
                        minutes,
                        minutes == 1 ?
                                res.getString(StringRes.minute) :
                                res.getString(StringRes.minutes));
            }

            if (minutes == 0) {
                return String.format("%d %s",
                        hours,
                        hours == 1 ?
                                res.getString(StringRes.hour) :
                                res.getString(StringRes.hours));
            }

            return String.format("%d %s %d %s",
                    hours,
                    hours == 1 ?
                            res.getString(StringRes.hour) :
                            res.getString(StringRes.hours),
                    minutes,
                    minutes == 1 ?
                            res.getString(StringRes.minute) :
                            res.getString(StringRes.minutes));
        }

        if (hours == 0) {
            return String.format("%d %s",
                    days,
                    days == 1 ?
                            res.getString(StringRes.day) :
                            res.getString(StringRes.days));
        }

        return String.format("%d %s %d %s",
                days,
                days == 1 ?
                        res.getString(StringRes.day) :
                        res.getString(StringRes.days),
                hours,
                hours == 1 ?
                        res.getString(StringRes.hour) :
                        res.getString(StringRes.hours));
    }
}
