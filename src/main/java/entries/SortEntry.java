package entries;

/**
 * A sort value with the raw row index it was read from.
 */
public class SortEntry {
    public final Object value;
    public final int index;

    public SortEntry(final Object value, final int index) {
        this.value = value;
        this.index = index;
    }
}
