/*
 * Orders list items by the day string of their DateFilter, using plain String order. Items without
 * a filter sort after those that have one, and two such items compare equal. A filter that is not
 * a DateFilter fails the cast.
 */
package app.database;

import java.util.Comparator;

import app.date.DateFilter;
import items.ListItem;

public class FolderFilterComparator implements Comparator {
  public int compareFilters(ListItem first, ListItem second) {
    DateFilter firstFilter = (DateFilter) first.getFilter();
    DateFilter secondFilter = (DateFilter) second.getFilter();

    if (firstFilter != null && secondFilter != null) {
      return firstFilter.getDay().compareTo(secondFilter.getDay());
    }
    if (firstFilter == null && secondFilter != null) {
      return 1;
    }
    if (firstFilter != null && secondFilter == null) {
      return -1;
    }
    return 0;
  }

  @Override
  public int compare(Object first, Object second) {
    return compareFilters((ListItem) first, (ListItem) second);
  }
}
