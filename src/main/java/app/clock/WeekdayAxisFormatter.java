/*
 * Labels axis positions 0 to 6 with the locale's short weekday names, beginning at firstDayOfWeek.
 */
package app.clock;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DateFormatSymbols;

/**
 * Formats integer values used as position along a time axis
 */

public class WeekdayAxisFormatter extends ValueFormatter {

    private final int firstDayOfWeek;
    private final String[] shortWeekdays;

    public WeekdayAxisFormatter(int firstDayOfWeek){
        this.firstDayOfWeek = firstDayOfWeek;
        DateFormatSymbols dfs = new DateFormatSymbols();
        shortWeekdays = dfs.getShortWeekdays();
    }

    /**
     * Example: firstDayOfWeek 2 (Monday) with value 0 gives index 1 + 1 % 7 = 2, Monday; value 6
     * gives 1 + 7 % 7 = 1, Sunday.
     */
    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // Calendar.SUNDAY == 1,  ...
        return shortWeekdays[1 + (firstDayOfWeek - 1 + (int) value) % 7];
    }
}
