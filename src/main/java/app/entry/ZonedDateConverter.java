/*
 * Takes a date's UTC wall-clock fields and returns the instant at which the given zone shows those
 * same fields. It uses one shared UTC calendar, guarded by synchronization.
 */
package app.entry;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts time stored in localtime as utc time.
 */
public abstract class ZonedDateConverter {
	private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
	private static final Calendar utcCalendar = Calendar.getInstance(utcZone);

	public static synchronized Date convertToZone(Date date,
			TimeZone _zone) {
		Calendar cal = utcCalendar;
		// Offsets set by the previous call are cleared, so setTime computes the fields in UTC.
		cal.set(Calendar.DST_OFFSET, 0);
		cal.set(Calendar.ZONE_OFFSET, 0);

		cal.setTime(date);
		int ms = (int) (cal.get(Calendar.HOUR_OF_DAY) * 3600000L + cal.get(Calendar.MINUTE) * 60000L + cal.get(Calendar.SECOND) * 1000L + cal
				.get(Calendar.MILLISECOND));
		int totalOffset = _zone.getOffset(cal.get(Calendar.ERA), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), ms);

		// With the zone's offsets set, getTime reads the UTC fields as local time. A date showing
		// 12:00 in UTC, with a zone at +2h, gives the instant 10:00 UTC.
		cal.set(Calendar.ZONE_OFFSET, _zone.getRawOffset());
		cal.set(Calendar.DST_OFFSET, totalOffset - _zone.getRawOffset());

		return cal.getTime();
	}

}
