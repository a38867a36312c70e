/*
 * Binds one logged position of a two-point track in PointAdapter and checks the text and layout of
 * its row. The helper builds TrackPoints from Locations that differ only in time, latitude and
 * accuracy.
 */
package app.clock;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import time.DateRange;

/**
 * A logged position's row: its place on the day's timeline, its values and the gap to the one before.
 */
@RunWith(RobolectricTestRunner.class)
public class PointAdapterTest {
    /** 2024-05-01T10:00:00Z */
    private static final long T = 1714557600000L;
    private static final long MINUTE = 60_000L;

    /**
     * The longitude is fixed, so the distance between two points comes from latitude alone.
     */
    private static TrackPoint point(final long time, final double lat, final float accuracy) {
        final Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(11.575);
        location.setAccuracy(accuracy);
        return new TrackPoint(location);
    }

    @Test
    public void bindsALoggedPosition() {
        // 0.009 degrees north (about 1 km) in ten minutes, in the middle of a 20 minute timeline
        final PointAdapter adapter = new PointAdapter(
                Arrays.asList(point(T, 48.137, 5f), point(T + 10 * MINUTE, 48.146, 12f)),
                new DateRange(T, T + 20 * MINUTE), TimeZone.getTimeZone("UTC"), false, null, null);
        final PointAdapter.ViewHolder holder = (PointAdapter.ViewHolder)
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Position 1 is the second point, so its row has a previous point to measure the gap
        // against and shows the divider.
        adapter.onBindViewHolder(holder, 1);

        assertEquals("48.14600\u00b0, 11.57500\u00b0", holder.coordsText.getText().toString());
        assertEquals("12.00m", holder.accuracyText.getText().toString());
        // 0.009 degrees of latitude is about 1000 m; over 600 s that is 1.67 m/s, shown rounded as
        // 6 km/h.
        assertEquals("\u2300 6 km/h", holder.speedText.getText().toString());
        assertEquals(View.VISIBLE, holder.divider.getVisibility());
        // The point lies 10 of the range's 20 minutes in, half way along, and the expected margin
        // is 0.495.
        assertEquals(0.495f, ((PercentRelativeLayout.LayoutParams) holder.container.getLayoutParams())
                .getPercentLayoutInfo().leftMarginPercent, 1e-6f);
    }
}
