/*
 * Stand-in for MPAndroidChart's BarData (com.github.PhilJay:MPAndroidChart 3.1.0): the library is
 * published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets a bar chart draws.
 */
public class BarData {
	private final List<BarDataSet> dataSets;

	public BarData(final List<BarDataSet> dataSets) {
		this.dataSets = new ArrayList<>(dataSets);
	}

	public List<BarDataSet> getDataSets() {
		return dataSets;
	}

	/** Sets the formatter of the bar labels of every data set. */
	public void setValueFormatter(final ValueFormatter formatter) {
		for (final BarDataSet set : dataSets) {
			set.setValueFormatter(formatter);
		}
	}
}
