package app.clock;

import com.github.mikephil.charting.charts.BarChart;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class TripChartBuilder {

    /**
     * Draws one bar per hour, so hourHistogram must return at least 24 totals in minutes.
     */
    public static void populateHourlyChart(BarChart barChart, TripGroup tripGroup, TimeZone timeZone) {

        float[] hours = TrackAnalysis.hourHistogram(tripGroup, timeZone);

        // Determine scale for value axis:
        float maxValue = 0f;
        for (float value : hours)
            maxValue = Math.max(maxValue, value);
        // 24 * 120 = 2880 minutes. When days is true, hrs is also true, so days is tested first
        // below.
        boolean days = maxValue >= 24 * 120;    // if max value >= two days
        boolean hrs = maxValue >= 120;          // if max value >= two hours
        // Example: a maximum of 3000 gives scale 1440, so the bar is about 2.08 and labelled "2
        // d".
        float scale = days ? 1440 : hrs ? 60 : 1;

        // Scale factor (minutes -> minutes / hours / days)
        for (int i = 0; i < hours.length; i++)
            if (hours[i] > 0)
                hours[i] = hours[i] / scale;

        // Populate Bar Chart
        barChart.setDrawValueAboveBar(false);
        barChart.getDescription().g(false);
        barChart.getLegend().g(false);

        barChart.setTouchEnabled(false);

        o3.g_2 xAxis = barChart.getXAxis();
        xAxis.N(o3.g_2.a_2.BOTTOM);
        xAxis.D(false);
        xAxis.F(true);  // 'granularity' - interval between adjacent axis ticks => should be an integer
        xAxis.E(1f);
        xAxis.G(12);    // nice-to-have; won't be exactly respected

        o3.a_2 left = barChart.getAxisLeft();
        if (days) {
            left.J(new DaysValueFormatter());
        } else if (hrs) {
            left.J(new HoursValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        } else {
            left.J(new MinutesValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        }
        left.C(0f);    // start at zero
        left.F(true);
        left.E(1f);
        left.G(4);    // nice-to-have; won't be exactly respected

        barChart.getAxisRight().g(false);

        List<p3.c_2> dataPoints = new ArrayList<>();
        // Reads indices 0 to 23; a shorter histogram throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 24; i++)
            dataPoints.add(new p3.c_2(i, hours[i]));

        p3.f_2 dataSet = new p3.b_2(dataPoints, "Hours");
        int color = 0xffbb0000;
        dataSet.P(color, color);

        List dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        p3.h_2 data = new p3.a_2(dataSets);
        data.r(new MinutesValueFormatter());

        barChart.setData(data);
    }

    public static void populateWeekdayChart(BarChart barChart, TripGroup tripGroup, TimeZone timeZone) {

        // The first day of the week comes from the default locale, not from timeZone.
        int fdow = Calendar.getInstance().getFirstDayOfWeek();
        // The rotation below reads this histogram indexed by Calendar day minus one, so Sunday is
        // 0.
        float[] weekdays = TrackAnalysis.weekdayHistogram(tripGroup, timeZone);

        // Determine scale for value axis:
        float maxValue = 0f;
        for (float value : weekdays)
            maxValue = Math.max(maxValue, value);
        // Same thresholds as the hourly chart.
        boolean days = maxValue >= 24 * 120;    // if max value >= two days
        boolean hrs = maxValue >= 120;          // if max value >= two hours
        float scale = days ? 1440 : hrs ? 60 : 1;

        // Scale factor (minutes -> minutes / hours / days)
        for (int i = 0; i < weekdays.length; i++)
            if (weekdays[i] > 0)
                weekdays[i] = weekdays[i] / scale;

        // Populate Bar Chart
        barChart.setDrawValueAboveBar(false);
        barChart.getDescription().g(false);
        barChart.getLegend().g(false);

        barChart.setTouchEnabled(false);

        o3.g_2 xAxis = barChart.getXAxis();
        // Uses the same fdow as the data rotation below, so each label matches its bar.
        xAxis.J(new WeekdayAxisFormatter(fdow));
        xAxis.N(o3.g_2.a_2.BOTTOM);
        xAxis.D(false);
        xAxis.F(true);  // 'granularity' - interval between adjacent axis ticks => should be an integer
        xAxis.E(1f);
        xAxis.G(7);    // nice-to-have; won't be exactly respected

        o3.a_2 left = barChart.getAxisLeft();
        if (days) {
            left.J(new DaysValueFormatter());
        } else if (hrs) {
            left.J(new HoursValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        } else {
            left.J(new MinutesValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        }
        left.C(0f);    // start at zero
        left.F(true);
        left.E(1f);
        left.G(4);    // nice-to-have; won't be exactly respected

        barChart.getAxisRight().g(false);

        // Bars start at the locale's first day of the week
        List<p3.c_2> dataPoints = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // With Monday (2) first, i = 0 reads weekdays[1] and i = 6 wraps to weekdays[0].
            int j = (fdow - 1 + i) % 7;
            dataPoints.add(new p3.c_2(i, weekdays[j]));
        }

        p3.f_2 dataSet = new p3.b_2(dataPoints, "Weekdays");
        int color = 0xffff6666;
        dataSet.P(color, color);

        List dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        p3.h_2 data = new p3.a_2(dataSets);
        data.r(new MinutesValueFormatter());

        barChart.setData(data);
    }
}
