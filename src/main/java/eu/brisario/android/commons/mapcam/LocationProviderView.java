/*
 * Draws a translucent rounded table with one row for each location provider the LocationManager
 * reports: the provider name (gray when disabled), how long ago its last known fix was taken, and
 * that fix's accuracy in meters. onMeasure sizes the view from the three header label widths and
 * the provider count. onDraw lays out three columns with the same textSize and padding values, so
 * both methods must keep the same spacing rules for the table to fit its measured size.
 */
package eu.brisario.android.commons.mapcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;

import eu.brisario.android.commons.CommonStrings;
import eu.brisario.android.commons.format.TimeAgoFormatter;

public class LocationProviderView extends View {
	final LocationManager locationManager;
	final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint rightHeaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint disabledTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint disabledRightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Only right and bottom are set in onDraw; left and top stay 0, so the background always
	 * starts at the canvas origin.
	 */
	RectF bounds = new RectF();
	/**
	 * 14 scaled pixels are converted to pixels with scaledDensity, so the text follows the user's
	 * font-size setting; for example, scaledDensity 2.0 gives 28 px, and padding is then 14 px.
	 */
	final int textSize = (int) (14 * getContext().getResources().getDisplayMetrics().scaledDensity);
	final int padding = textSize / 2;

	public LocationProviderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		headerPaint.setColor(Color.WHITE);
		headerPaint.setTextSize(textSize);
		rightHeaderPaint.setColor(Color.WHITE);
		rightHeaderPaint.setTextSize(textSize);
		rightHeaderPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		disabledTextPaint.setColor(Color.GRAY);
		disabledTextPaint.setTextSize(textSize);
		rightTextPaint.setColor(Color.WHITE);
		rightTextPaint.setTextSize(textSize);
		rightTextPaint.setTextAlign(Align.RIGHT);
		disabledRightTextPaint.setColor(Color.GRAY);
		disabledRightTextPaint.setTextSize(textSize);
		disabledRightTextPaint.setTextAlign(Align.RIGHT);
		backgroundPaint.setColor(Color.BLACK);
		// Alpha 150 out of 255 makes the black background partly see-through.
		backgroundPaint.setAlpha(150);

	}
	
	@Override
	protected void onMeasure(int w, int h) {
		// Only the header labels are measured, not the row values: left padding, four gaps, three
		// label widths and right padding, then resolveSize applies the parent's constraint.
		int width = 0;
		width += getPaddingLeft();
		width += padding;
		width += (int) textPaint.measureText(getContext().getResources().getString(CommonStrings.provider));
		width += padding;
		width += (int) textPaint.measureText(getContext().getResources().getString(CommonStrings.timeago));
		width += padding;
		width += (int) textPaint.measureText(getContext().getResources().getString(CommonStrings.accuracy));
		width += padding;
		width += getPaddingRight();
		width = resolveSize(width, w);
		int height = padding;
		height += getPaddingTop();
		// There is one row per provider plus the header row, each textSize + padding tall, after
		// one top padding; for example, 3 providers, textSize 28 and padding 14 give 14 + 4 * 42 =
		// 182 px before the view padding.
		int rowCount = locationManager.getAllProviders().size();
		rowCount ++; //header row
		height += rowCount * (textSize + padding);
		height += getPaddingBottom();
		height = resolveSize(height, h);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int y;
		int x;
		bounds.right = canvas.getWidth();
		bounds.bottom = canvas.getHeight();
		// The corner radius equals padding, so the rounding scales with the text size.
		canvas.drawRoundRect(bounds, padding, padding, backgroundPaint);
		x = padding;
		y = padding;
		// drawText takes the baseline, so y + textSize puts the glyphs below the row's top edge.
		canvas.drawText(getContext().getResources().getString(CommonStrings.provider), x, y + textSize, headerPaint);
		y = y + padding + textSize;
		for (String provider : locationManager.getAllProviders()) {
			if (locationManager.isProviderEnabled(provider)) {
				canvas.drawText(provider, x, y + textSize, textPaint);
			} else {
				canvas.drawText(provider, x, y + textSize, disabledTextPaint);
			}
			y = y + textSize + padding;
		}

		// The time and accuracy columns use right-aligned paints, so x is their right edge: the
		// provider label width, one gap, then the time label width.
		x = x + (int) (textPaint.measureText(getContext().getResources().getString(CommonStrings.provider)) + padding
				+ textPaint.measureText(getContext().getResources().getString(CommonStrings.timeago)));
		y = padding;
		canvas.drawText(getContext().getResources().getString(CommonStrings.timeago), x, y + textSize, rightHeaderPaint);
		y = y + padding + textSize;
		for (String provider : locationManager.getAllProviders()) {
			// A provider with no last known location leaves its cell blank, but y still advances
			// so the rows stay level with the provider names.
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				// Elapsed milliseconds between now and the fix's timestamp, turned into text by
				// TimeAgoFormatter.
				long time = System.currentTimeMillis() - location.getTime();
				String timeAgo = TimeAgoFormatter.format(time);
				canvas.drawText(timeAgo, x, y + textSize, rightTextPaint);
			}
			y = y + textSize + padding;
		}

		x = x + padding;
		x = x + (int) textPaint.measureText(getContext().getResources().getString(CommonStrings.accuracy));
		y = padding;
		canvas.drawText(getContext().getResources().getString(CommonStrings.accuracy), x, y + textSize, rightHeaderPaint);
		y = y + padding + textSize;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				// The cast truncates toward zero, so an accuracy of 12.8 is drawn as "12 m".
				String accuracyString = Integer.toString((int) accuracy) + " m";
				canvas.drawText(accuracyString, x, y + textSize, rightTextPaint);
			}
			y = y + textSize + padding;
		}
	}

}
