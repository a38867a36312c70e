package ranges;

/**
 * A mutable range of cursor positions, both ends inclusive.
 */
public final class IndexRange {
    public int start;
    public int end;

    public IndexRange(final int start, final int end) {
        this.start = start;
        this.end = end;
    }
}
