/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.PhilJay:MPAndroidChart 3.1.0): the library is
 * published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * An axis: its label formatter, about how many labels, the least step between them (granularity),
 * grid lines and a fixed minimum.
 */
public abstract class AxisBase extends ComponentBase {
	/** Without a formatter of its own an axis shows up to two decimals. */
	private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
		@Override
		public String getFormattedValue(final float value) {
			return new DecimalFormat("###,###,##0.##").format(value);
		}
	};

	private ValueFormatter valueFormatter = null;
	private int labelCount = 6;
	private boolean granularityEnabled = false;
	private float granularity = 1.0f;
	private boolean drawGridLines = true;
	private boolean axisMinCustom = false;
	private float axisMinimum = 0.0f;

	public void setValueFormatter(final ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
	}

	/** About how many labels to show, from 2 to 25; the step is rounded, so this is not exact. */
	public void setLabelCount(final int count) {
		labelCount = Math.max(2, Math.min(25, count));
	}

	public int getLabelCount() {
		return labelCount;
	}

	public void setGranularityEnabled(final boolean enabled) {
		granularityEnabled = enabled;
	}

	public boolean isGranularityEnabled() {
		return granularityEnabled;
	}

	/** The least step between labels, used while granularity is enabled. */
	public void setGranularity(final float value) {
		granularity = value;
		granularityEnabled = true;
	}

	public float getGranularity() {
		return granularity;
	}

	public void setDrawGridLines(final boolean enabled) {
		drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	/** Fixes the axis' lowest value instead of taking it from the data. */
	public void setAxisMinimum(final float min) {
		axisMinCustom = true;
		axisMinimum = min;
	}

	public boolean isAxisMinCustom() {
		return axisMinCustom;
	}

	public float getAxisMinimum() {
		return axisMinimum;
	}
}
