/*
 * Base float formatter in which each entry point ends in format, which gives String.valueOf by
 * default, so a subclass that overrides format alone changes all four.
 */
package format;

import o3.a_2;
import p3.c_2;

public abstract class FloatFormatter {

	public String formatWithContext(float value, a_2 formatContext) {
		return format(value);
	}

	public String formatDataPoint(c_2 dataPoint) {
		return format(dataPoint.c());
	}

	public String formatForDataPoint(float value, c_2 dataPoint) {
		return format(value);
	}

	public String format(float value) {
		return String.valueOf(value);
	}

}
