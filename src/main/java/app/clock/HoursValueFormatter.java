package app.clock;

/**
 * Formats data series values as numbers of hours
 */

public class HoursValueFormatter extends q3.c_2 {
    @Override
    public String b(p3.c_2 entry) {
        // Every entry gets an empty label.
        return "";
    }

    @Override
    public String d(float value) {
        // Truncates toward zero: 2.9 becomes "2 h".
        return Integer.toString((int) value) + " h";
    }

}
