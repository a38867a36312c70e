/*
 * Stand-in for androidx.percentlayout's PercentRelativeLayout (androidx.percentlayout:percentlayout
 * 1.0.0): the artifact is not served here.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children may take their width and left margin as fractions of its
 * width (set in code through LayoutParams.getPercentLayoutInfo()).
 */
public class PercentRelativeLayout extends RelativeLayout {
	private final PercentLayoutHelper helper = new PercentLayoutHelper(this);

	public PercentRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		helper.restoreOriginalParams();
	}

	/** RelativeLayout parameters with the child's percentages. */
	public static class LayoutParams extends RelativeLayout.LayoutParams {
		private final PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();

		public LayoutParams(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
			return percentLayoutInfo;
		}
	}
}
