/*
 * Stand-in for MPAndroidChart's YAxis (com.github.PhilJay:MPAndroidChart 3.1.0): the library is
 * published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical value axis, at the left or the right side of the chart.
 */
public class YAxis extends AxisBase {
}
