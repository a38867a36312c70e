/*
 * Picks one unit by how far the time is from now: under a minute gives "now"; the same calendar
 * date gives minutes or hours; one date apart gives the day word; 2 to 6 dates give days; under
 * one whole calendar month gives weeks; then months, then years. Day, month and year steps compare
 * calendar fields from the earlier to the later time, and the ICU formatter words the number and
 * direction in the default locale.
 */
package app.relative;

import android.icu.text.RelativeDateTimeFormatter;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats a time relative to now in the default locale and zone: "now", "5 minutes ago",
 * "yesterday", "3 days ago", "2 weeks ago", "1 year ago", "in 2 hours", ...
 */
public final class RelativeTimeFormat {

    public String format(final Date date) {
        final long time = date.getTime();
        final long now = System.currentTimeMillis();
        final RelativeDateTimeFormatter formatter = RelativeDateTimeFormatter.getInstance();
        // A time equal to now counts as past, though any gap under a minute prints "now" anyway.
        final boolean past = time <= now;
        final RelativeDateTimeFormatter.Direction direction = past
                ? RelativeDateTimeFormatter.Direction.LAST : RelativeDateTimeFormatter.Direction.NEXT;
        final long millis = Math.abs(now - time);
        if (millis < DateUtils.MINUTE_IN_MILLIS) {
            return formatter.format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW);
        }
        // Day, month and year steps count calendar dates, so 23:00 yesterday is "yesterday".
        final Calendar from = Calendar.getInstance();
        final Calendar to = Calendar.getInstance();
        // from is always the earlier time, so the date and month counts are never negative.
        from.setTimeInMillis(past ? time : now);
        to.setTimeInMillis(past ? now : time);
        final int days = calendarDays(from, to);
        if (days == 0) {
            if (millis < DateUtils.HOUR_IN_MILLIS) {
                // Truncated: 59 minutes 59 seconds prints as 59 minutes.
                return formatter.format(millis / DateUtils.MINUTE_IN_MILLIS, direction, RelativeDateTimeFormatter.RelativeUnit.MINUTES);
            }
            return formatter.format(millis / DateUtils.HOUR_IN_MILLIS, direction, RelativeDateTimeFormatter.RelativeUnit.HOURS);
        }
        // 23:00 yesterday to 01:00 today is only 2 hours but one date apart, so it is "yesterday".
        if (days == 1) {
            return formatter.format(direction, RelativeDateTimeFormatter.AbsoluteUnit.DAY);
        }
        if (days < 7) {
            return formatter.format(days, direction, RelativeDateTimeFormatter.RelativeUnit.DAYS);
        }
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        // A month counts only once its day of month is reached: Jan 31 to Feb 15 gives 1 - 1 = 0
        // months, so 15 days print as 2 weeks.
        if (to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        if (months < 1) {
            return formatter.format(days / 7, direction, RelativeDateTimeFormatter.RelativeUnit.WEEKS);
        }
        if (months < 12) {
            return formatter.format(months, direction, RelativeDateTimeFormatter.RelativeUnit.MONTHS);
        }
        // Truncated: 23 months print as 1 year.
        return formatter.format(months / 12, direction, RelativeDateTimeFormatter.RelativeUnit.YEARS);
    }

    /** Number of calendar dates from from to to (from not after to). */
    private static int calendarDays(final Calendar from, final Calendar to) {
        final Calendar day = (Calendar) from.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Rough count by milliseconds, then corrected across daylight-saving steps.
        int days = (int) ((to.getTimeInMillis() - day.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
        day.add(Calendar.DATE, days);
        while (day.get(Calendar.YEAR) != to.get(Calendar.YEAR)
                || day.get(Calendar.DAY_OF_YEAR) != to.get(Calendar.DAY_OF_YEAR)) {
            if (day.before(to)) {
                day.add(Calendar.DATE, 1);
                days++;
            } else {
                day.add(Calendar.DATE, -1);
                days--;
            }
        }
        return days;
    }
}
