/*
 * Stand-in for MPAndroidChart's BarDataSet (com.github.PhilJay:MPAndroidChart 3.1.0): the library
 * is published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of bars (its label is not drawn), coloured in turn by its colours, with the formatter of their labels.
 */
public class BarDataSet {
	private final List<BarEntry> values;
	private int[] colors = {0xff8ceaff};
	private ValueFormatter valueFormatter = null;

	public BarDataSet(final List<BarEntry> values, final String label) {
		this.values = values != null ? values : new ArrayList<>();
	}

	public List<BarEntry> getValues() {
		return values;
	}

	/** Bar i takes colour i modulo the number of colours. */
	public void setColors(final int... argb) {
		colors = argb.length > 0 ? argb.clone() : new int[] {0xff8ceaff};
	}

	public int getColor(final int index) {
		return colors[index % colors.length];
	}

	public void setValueFormatter(final ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	/** The formatter of the bar labels; by default the value as it prints. */
	public ValueFormatter getValueFormatter() {
		return valueFormatter != null ? valueFormatter : new ValueFormatter() { };
	}
}
