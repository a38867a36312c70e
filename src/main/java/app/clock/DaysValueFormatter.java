/*
 * Formats values as whole days with a " d" suffix, and leaves bar labels empty.
 */
package app.clock;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Formats data series values as numbers of days
 */

public class DaysValueFormatter extends ValueFormatter {
    @Override
    public String getBarLabel(BarEntry entry) {
        return "";
    }

    @Override
    public String getFormattedValue(float value) {
        // The cast truncates, so 2.9 shows as "2 d".
        return Integer.toString((int) value) + " d";
    }
}
