/*
 * Stand-in for MPAndroidChart's Legend (com.github.PhilJay:MPAndroidChart 3.1.0): the library is
 * published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's legend (a colour square and the label of each data set), drawn at its bottom left
 * while enabled.
 */
public class Legend extends ComponentBase {
}
