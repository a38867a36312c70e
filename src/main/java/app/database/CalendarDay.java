/*
 * Keeps a year and month as an immutable value whose order, equality and hash all use both fields,
 * year first.
 */
package app.database;

/**
 * A calendar month: year and zero-based month (as java.util.Calendar counts), ordered by time.
 */
public final class CalendarDay implements Comparable<CalendarDay> {
    private final int year;
    private final int month;

    public CalendarDay(final int year, final int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    /** Zero-based, 0 = January. */
    public int getMonth() {
        return month;
    }

    @Override
    public int compareTo(final CalendarDay other) {
        // The year decides first; the month only breaks a tie within the same year.
        if (year != other.year) return year < other.year ? -1 : 1;
        return Integer.compare(month, other.month);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof CalendarDay)) return false;
        final CalendarDay other = (CalendarDay) o;
        return year == other.year && month == other.month;
    }

    @Override
    public int hashCode() {
        // Distinct for months 0 to 11, since each year takes twelve slots: 2023 and month 5 give
        // 2023*12+5 = 24281.
        return year * 12 + month;
    }
}
