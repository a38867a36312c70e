/*
 * Stand-in for MPAndroidChart's XAxis (com.github.PhilJay:MPAndroidChart 3.1.0): the library is
 * published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis, with its labels above (the default) or below the chart.
 */
public class XAxis extends AxisBase {
	private XAxisPosition position = XAxisPosition.TOP;

	public void setPosition(final XAxisPosition value) {
		position = value;
	}

	public XAxisPosition getPosition() {
		return position;
	}

	/** Where the x axis labels go. */
	public enum XAxisPosition {
		TOP,
		BOTTOM
	}
}
