package app.list;

import app.period.DateRangeFilter;
import items.ListItem;

import java.util.Comparator;

/**
 * Final order of period folders (DateRangeFilter filters): latest start first, then by name
 * ignoring case.
 */
public class GroupComparator implements Comparator<ListItem> {

    @Override
    public int compare(final ListItem item1, final ListItem item2) {
        int result = Long.compare(((DateRangeFilter) item2.getFilter()).getRange().getStart(),
                ((DateRangeFilter) item1.getFilter()).getRange().getStart());
        return result != 0 ? result : item1.getName().compareToIgnoreCase(item2.getName());
    }
}
