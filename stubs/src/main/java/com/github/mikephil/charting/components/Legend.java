/*
 * Stand-in for MPAndroidChart's Legend (com.github.PhilJay:MPAndroidChart 3.1.0): the library is
 * published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's legend. Not drawn by the stand-in; only switched.
 */
public class Legend extends ComponentBase {
}
