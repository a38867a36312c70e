/*
 * Maps date ranges to index positions, and index spans back to a date range and to the items they
 * hold.
 */
package app.browser2;

import time.DateRange;

import java.util.List;

public interface DateRangeSource {
    int findPosition(DateRange range);
    DateRange rangeAt(int from, int to);
    List itemsInRange(int from, int to);
}
