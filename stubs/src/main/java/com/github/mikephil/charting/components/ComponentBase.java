/*
 * Stand-in for MPAndroidChart's ComponentBase (com.github.PhilJay:MPAndroidChart 3.1.0): the
 * library is published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.components;

/**
 * A part of a chart (axis, legend, description) that can be switched off; on by default.
 */
public abstract class ComponentBase {
	private boolean enabled = true;

	public void setEnabled(final boolean value) {
		enabled = value;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
