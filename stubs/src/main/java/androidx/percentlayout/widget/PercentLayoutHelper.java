/*
 * Stand-in for androidx.percentlayout's PercentLayoutHelper (androidx.percentlayout:percentlayout
 * 1.0.0): the artifact is not served here.
 */
package androidx.percentlayout.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Applies the percentages of a percent layout's children before it measures them, and puts the
 * children's own sizes back afterwards.
 */
public class PercentLayoutHelper {
	private final ViewGroup host;

	PercentLayoutHelper(final ViewGroup host) {
		this.host = host;
	}

	/** Sets each child's width and left margin from its percentages of the available width. */
	void adjustChildren(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
		for (int i = 0; i < host.getChildCount(); i++) {
			final ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
			if (params instanceof PercentRelativeLayout.LayoutParams) {
				((PercentRelativeLayout.LayoutParams) params).getPercentLayoutInfo()
						.fillLayoutParams((ViewGroup.MarginLayoutParams) params, width);
			}
		}
	}

	/** Puts back the widths and margins the children had before adjustChildren. */
	void restoreOriginalParams() {
		for (int i = 0; i < host.getChildCount(); i++) {
			final ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
			if (params instanceof PercentRelativeLayout.LayoutParams) {
				((PercentRelativeLayout.LayoutParams) params).getPercentLayoutInfo()
						.restoreLayoutParams((ViewGroup.MarginLayoutParams) params);
			}
		}
	}

	/** A child's percentages of the parent's width; a negative value means not set. */
	public static class PercentLayoutInfo {
		public float widthPercent = -1.0f;
		public float leftMarginPercent = -1.0f;
		private boolean adjusted = false;
		private int savedWidth;
		private int savedLeftMargin;

		void fillLayoutParams(final ViewGroup.MarginLayoutParams params, final int parentWidth) {
			// A second measure before the layout keeps the sizes saved by the first.
			if (!adjusted) {
				savedWidth = params.width;
				savedLeftMargin = params.leftMargin;
				adjusted = true;
			}
			if (widthPercent >= 0) {
				params.width = Math.round(parentWidth * widthPercent);
			}
			if (leftMarginPercent >= 0) {
				params.leftMargin = Math.round(parentWidth * leftMarginPercent);
			}
		}

		void restoreLayoutParams(final ViewGroup.MarginLayoutParams params) {
			if (adjusted) {
				params.width = savedWidth;
				params.leftMargin = savedLeftMargin;
				adjusted = false;
			}
		}
	}
}
