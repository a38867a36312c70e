package time;

import java.io.Serializable;

/**
 * A period of time in epoch milliseconds, both ends inclusive.
 */
public final class DateRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long start;
    private final long end;

    public DateRange(final long start, final long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /** end - start in milliseconds. */
    public long getDuration() {
        return end - start;
    }

    public boolean contains(final long time) {
        return start <= time && time <= end;
    }

    /** True when the two ranges share at least one instant. */
    public boolean overlaps(final DateRange other) {
        return start <= other.end && other.start <= end;
    }

    /** True when other lies wholly inside this range. */
    public boolean covers(final DateRange other) {
        return start <= other.start && other.end <= end;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DateRange)) return false;
        final DateRange other = (DateRange) o;
        return start == other.start && end == other.end;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(start) + Long.hashCode(end);
    }
}
