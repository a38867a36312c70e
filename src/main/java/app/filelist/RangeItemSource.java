package app.filelist;

import java.util.List;

/**
 * Supplies the items between two indices as an untyped List.
 */
public interface RangeItemSource {
    public List getItemsInRange(int start, int end);
}
