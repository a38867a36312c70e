/*
 * Stand-in for MPAndroidChart's BarChart (com.github.PhilJay:MPAndroidChart 3.1.0): the library is
 * published only on JitPack, which is not served here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar chart view: one bar 0.85 wide per entry, from 0 (or the left axis' minimum) to its value;
 * x labels above or below, value labels on the left axis, grid lines, and bar labels above or inside
 * the bars (the app's charts switch the right axis, the legend and the description off, so they are
 * not drawn). It has no touch gestures, so taps reach the view's own click listeners.
 */
public class BarChart extends View {
	private static final float BAR_WIDTH = 0.85f;

	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private BarData data = null;
	private boolean drawValueAboveBar = true;

	public BarChart(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		text.setTextSize(10 * getResources().getDisplayMetrics().density);
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setDrawValueAboveBar(final boolean enabled) {
		drawValueAboveBar = enabled;
		invalidate();
	}

	/**
	 * Switches the chart's highlight, drag and zoom gestures. The stand-in has none of them (taps
	 * always reach the view's click listeners), so there is nothing to switch.
	 */
	public void setTouchEnabled(final boolean enabled) {
	}

	public void setData(final BarData barData) {
		data = barData;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final float dp = getResources().getDisplayMetrics().density;
		final float lineHeight = text.getFontSpacing();
		text.setColor(Color.BLACK);
		if (data == null) {
			text.setColor(Color.rgb(247, 189, 51));
			text.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("No chart data available.", getWidth() / 2.0f, getHeight() / 2.0f, text);
			return;
		}
		float xMin = Float.MAX_VALUE;
		float xMax = -Float.MAX_VALUE;
		float yMax = 0.0f;
		float yMin = 0.0f;
		for (final BarDataSet set : data.getDataSets()) {
			for (final BarEntry e : set.getValues()) {
				xMin = Math.min(xMin, e.getX());
				xMax = Math.max(xMax, e.getX());
				yMin = Math.min(yMin, e.getY());
				yMax = Math.max(yMax, e.getY());
			}
		}
		if (xMin > xMax) {
			xMin = 0.0f;
			xMax = 0.0f;
		}
		final float bottomValue = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : yMin;
		// 10 % room above the highest bar, and a range of 1 when all values are equal.
		final float topValue = yMax > bottomValue ? yMax + (yMax - bottomValue) * 0.1f : bottomValue + 1.0f;
		final List<Float> yTicks = ticks(axisLeft, bottomValue, topValue);
		final List<Float> xTicks = ticks(xAxis, xMin, xMax);

		final float pad = 4 * dp;
		final RectF content = new RectF(pad, pad, getWidth() - pad, getHeight() - pad);
		if (axisLeft.isEnabled()) {
			content.left += widest(axisLeft, yTicks) + pad;
		}
		if (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
			content.top += lineHeight;
		}
		if (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
			content.bottom -= lineHeight;
		}
		if (content.width() <= 0 || content.height() <= 0) {
			return;
		}
		final float xFrom = xMin - BAR_WIDTH / 2;
		final float xScale = content.width() / (xMax - xMin + BAR_WIDTH);
		final float yScale = content.height() / (topValue - bottomValue);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dp);
		paint.setColor(Color.LTGRAY);
		for (final float v : yTicks) {
			final float y = content.bottom - (v - bottomValue) * yScale;
			if (axisLeft.isDrawGridLinesEnabled()) {
				canvas.drawLine(content.left, y, content.right, y, paint);
			}
			if (axisLeft.isEnabled()) {
				text.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(axisLeft.getValueFormatter().getAxisLabel(v, axisLeft), content.left - pad, y + lineHeight / 3, text);
			}
		}
		for (final float v : xTicks) {
			final float x = content.left + (v - xFrom) * xScale;
			if (xAxis.isDrawGridLinesEnabled()) {
				canvas.drawLine(x, content.top, x, content.bottom, paint);
			}
			if (xAxis.isEnabled()) {
				text.setTextAlign(Paint.Align.CENTER);
				final float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? content.top - text.descent()
						: content.bottom + lineHeight - text.descent();
				canvas.drawText(xAxis.getValueFormatter().getAxisLabel(v, xAxis), x, y, text);
			}
		}

		final float base = content.bottom - (Math.max(bottomValue, Math.min(topValue, 0.0f)) - bottomValue) * yScale;
		paint.setStyle(Paint.Style.FILL);
		text.setTextAlign(Paint.Align.CENTER);
		for (final BarDataSet set : data.getDataSets()) {
			final List<BarEntry> values = set.getValues();
			for (int i = 0; i < values.size(); i++) {
				final BarEntry e = values.get(i);
				final float left = content.left + (e.getX() - BAR_WIDTH / 2 - xFrom) * xScale;
				final float top = content.bottom - (Math.max(bottomValue, Math.min(topValue, e.getY())) - bottomValue) * yScale;
				paint.setColor(set.getColor(i));
				canvas.drawRect(left, Math.min(top, base), left + BAR_WIDTH * xScale, Math.max(top, base), paint);
				final String label = set.getValueFormatter().getBarLabel(e);
				if (label != null && !label.isEmpty()) {
					canvas.drawText(label, left + BAR_WIDTH * xScale / 2,
							drawValueAboveBar ? top - pad : top + lineHeight, text);
				}
			}
		}
	}

	/**
	 * The tick values from min to max: the range over the label count rounded to one significant
	 * digit (a leading digit above 5 becomes the next power of ten), at least the granularity.
	 */
	private static List<Float> ticks(final AxisBase axis, final float min, final float max) {
		final List<Float> ticks = new ArrayList<>();
		final double range = max - min;
		if (range <= 0) {
			ticks.add(min);
			return ticks;
		}
		final double raw = range / axis.getLabelCount();
		final double magnitude = Math.pow(10.0, Math.floor(Math.log10(raw)));
		double interval = Math.ceil(raw / magnitude) * magnitude;
		if (axis.isGranularityEnabled() && interval < axis.getGranularity()) {
			interval = axis.getGranularity();
		}
		final double leading = interval / Math.pow(10.0, Math.floor(Math.log10(interval)));
		if (leading > 5) {
			interval = 10 * Math.pow(10.0, Math.floor(Math.log10(interval)));
		}
		for (double v = Math.ceil(min / interval) * interval; v <= max + interval * 1e-6; v += interval) {
			ticks.add((float) v);
		}
		return ticks;
	}

	private float widest(final AxisBase axis, final List<Float> values) {
		float width = 0.0f;
		for (final float v : values) {
			width = Math.max(width, text.measureText(axis.getValueFormatter().getAxisLabel(v, axis)));
		}
		return width;
	}
}
