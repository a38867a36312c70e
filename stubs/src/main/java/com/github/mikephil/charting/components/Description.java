/*
 * Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart 3.1.0): the library
 * is published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description text, drawn at its bottom right while enabled.
 */
public class Description extends ComponentBase {
}
