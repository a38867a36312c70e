package app.clock;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class TripChartBuilder {

    /**
     * Draws one bar per hour, so hourHistogram must return at least 24 totals in minutes.
     */
    public static void populateHourlyChart(BarChart barChart, StayPlace stayPlace, TimeZone timeZone) {

        float[] hours = TrackAnalysis.hourHistogram(stayPlace, timeZone);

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
        barChart.getDescription().setEnabled(false);
        barChart.getLegend().setEnabled(false);

        barChart.setTouchEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularityEnabled(true);  // 'granularity' - interval between adjacent axis ticks => should be an integer
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(12);    // nice-to-have; won't be exactly respected

        YAxis left = barChart.getAxisLeft();
        if (days) {
            left.setValueFormatter(new DaysValueFormatter());
        } else if (hrs) {
            left.setValueFormatter(new HoursValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        } else {
            left.setValueFormatter(new MinutesValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        }
        left.setAxisMinimum(0f);    // start at zero
        left.setGranularityEnabled(true);
        left.setGranularity(1f);
        left.setLabelCount(4);    // nice-to-have; won't be exactly respected

        barChart.getAxisRight().setEnabled(false);

        List<BarEntry> dataPoints = new ArrayList<>();
        // Reads indices 0 to 23; a shorter histogram throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 24; i++)
            dataPoints.add(new BarEntry(i, hours[i]));

        BarDataSet dataSet = new BarDataSet(dataPoints, "Hours");
        int color = 0xffbb0000;
        dataSet.setColors(color, color);

        List dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        BarData data = new BarData(dataSets);
        data.setValueFormatter(new MinutesValueFormatter());

        barChart.setData(data);
    }

    public static void populateWeekdayChart(BarChart barChart, StayPlace stayPlace, TimeZone timeZone) {

        // The first day of the week comes from the default locale, not from timeZone.
        int fdow = Calendar.getInstance().getFirstDayOfWeek();
        // The rotation below reads this histogram indexed by Calendar day minus one, so Sunday is
        // 0.
        float[] weekdays = TrackAnalysis.weekdayHistogram(stayPlace, timeZone);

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
        barChart.getDescription().setEnabled(false);
        barChart.getLegend().setEnabled(false);

        barChart.setTouchEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        // Uses the same fdow as the data rotation below, so each label matches its bar.
        xAxis.setValueFormatter(new WeekdayAxisFormatter(fdow));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularityEnabled(true);  // 'granularity' - interval between adjacent axis ticks => should be an integer
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);    // nice-to-have; won't be exactly respected

        YAxis left = barChart.getAxisLeft();
        if (days) {
            left.setValueFormatter(new DaysValueFormatter());
        } else if (hrs) {
            left.setValueFormatter(new HoursValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        } else {
            left.setValueFormatter(new MinutesValueFormatter());   // the AxisValueFormatter that will be used to format the axis values/labels
        }
        left.setAxisMinimum(0f);    // start at zero
        left.setGranularityEnabled(true);
        left.setGranularity(1f);
        left.setLabelCount(4);    // nice-to-have; won't be exactly respected

        barChart.getAxisRight().setEnabled(false);

        // Bars start at the locale's first day of the week
        List<BarEntry> dataPoints = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // With Monday (2) first, i = 0 reads weekdays[1] and i = 6 wraps to weekdays[0].
            int j = (fdow - 1 + i) % 7;
            dataPoints.add(new BarEntry(i, weekdays[j]));
        }

        BarDataSet dataSet = new BarDataSet(dataPoints, "Weekdays");
        int color = 0xffff6666;
        dataSet.setColors(color, color);

        List dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        BarData data = new BarData(dataSets);
        data.setValueFormatter(new MinutesValueFormatter());

        barChart.setData(data);
    }
}
