/*
 * Stand-in for MPAndroidChart's ValueFormatter (com.github.PhilJay:MPAndroidChart 3.1.0): the
 * library is published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Turns chart values into label texts; every label ends in getFormattedValue unless overridden.
 */
public abstract class ValueFormatter {
	public String getFormattedValue(final float value) {
		return String.valueOf(value);
	}

	/** The label of an axis tick at value. */
	public String getAxisLabel(final float value, final AxisBase axis) {
		return getFormattedValue(value);
	}

	/** The label drawn at a bar. */
	public String getBarLabel(final BarEntry barEntry) {
		return getFormattedValue(barEntry.getY());
	}
}
