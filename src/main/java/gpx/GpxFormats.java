/*
 * Holds the number and date formats that GpxReader and GpxWriter share, set up once by the static
 * block when the class loads. Locale.ENGLISH fixes the decimal separator as a dot on every device
 * locale. These format objects are not synchronized, so callers on several threads must serialize
 * their use.
 */
package gpx;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared number and date formats used for reading and writing GPX data.
 */
abstract class GpxFormats {

	static final NumberFormat speedFormat = NumberFormat.getInstance(Locale.ENGLISH);

	static final NumberFormat elevationFormat = NumberFormat.getInstance(Locale.ENGLISH);

	static final NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.ENGLISH);


	static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	static {
		// With at most six fraction digits and grouping off, 1234.56789012 is formatted as
		// 1234.56789 rather than 1,234.56789.
		speedFormat.setMaximumFractionDigits(6);
		speedFormat.setGroupingUsed(false);

		elevationFormat.setMaximumFractionDigits(6);
		elevationFormat.setGroupingUsed(false);

		coordinateFormat.setMaximumFractionDigits(6);
		// On output, three integer digits are enough for any longitude up to 180.
		coordinateFormat.setMaximumIntegerDigits(3);
		coordinateFormat.setGroupingUsed(false);

		// In UTC the Z pattern always writes the offset as +0000.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

}
