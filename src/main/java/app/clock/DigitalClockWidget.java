/*
 * Renders the update interval from GeoPrefs as a widget image of large digital-font digits over
 * small "min" and "sec" labels and a clock icon, tinted by logging state. Subclasses pass the
 * activity opened on tap; onUpdate draws a fresh bitmap for each widget instance and attaches that
 * launch intent. A broadcast with action "UPDATE" makes onReceive find every instance of the
 * running subclass and call onUpdate for them.
 */
package app.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import app.image.BitmapUtils;

public abstract class DigitalClockWidget extends AppWidgetProvider {

	final Class activityClass;

	protected DigitalClockWidget(Class activityClass) {
		this.activityClass = activityClass;
	}

	/**
	 * Each of the two columns is as wide as the wider of its number and its label; the digits and
	 * "sec" are right-aligned in their columns while "min" sits at the left edge, and the height
	 * is one digit row plus one label row.
	 */
	public static Bitmap renderClock(Context context, int clockWidth) {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The interval is split with / 60 and % 60, so for example 150 gives "2" and ":30".
		final int minutesTotal = GeoPrefs.getUpdateInterval(prefs);
		final int minutes = minutesTotal / 60;
		final int seconds = minutesTotal % 60;

		final Resources res = context.getResources();
		// Integer division happens first: a 220-pixel width gives 55 for the icon and labels and
		// 165 for the digits.
		final int fontSize = 3 * (clockWidth / 4);
		final int clockIconSize = clockWidth / 4;

		// Red when logging is enabled and active, gray when enabled but inactive, dark gray when
		// disabled.
		int color = Color.GRAY;
		if (GeoPrefs.isGeoLogging(prefs)) {
			if (GeoPrefs.isGeoLoggingActive(prefs)) {
				color = Color.argb(255, 238, 0, 0);
			} else {
				color = Color.GRAY;
			}
		} else {
			color = Color.DKGRAY;
		}

		final Bitmap minutesBitmap = renderText(context,
				Integer.toString(minutes), fontSize, color);
		final Bitmap secondsBitmap = renderText(context, ":"
				+ String.format("%02d", seconds), fontSize, color);

		final Bitmap minBitmap = renderText(context, "min", clockIconSize,
				Color.WHITE);
		final Bitmap secBitmap = renderText(context, "sec", clockIconSize,
				Color.WHITE);

		final int totalWidth = Math.max(minutesBitmap.getWidth(),
				minBitmap.getWidth())
				+ Math.max(secondsBitmap.getWidth(), secBitmap.getWidth());
		final int totalHeight = minBitmap.getHeight()
				+ minutesBitmap.getHeight();

		final Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight,
				Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		final Bitmap clockBitmap = BitmapUtils.scaleBitmap(
				BitmapFactory.decodeResource(res, ActivityIcons.clockIcon),
				minBitmap.getHeight(), minBitmap.getHeight());

		// The icon is scaled to a square as tall as the "min" label and placed bottom-centre.
		canvas.drawBitmap(clockBitmap, (totalWidth / 2) - clockBitmap.getWidth()
				/ 2, totalHeight - clockBitmap.getHeight(), null);

		canvas.drawBitmap(minutesBitmap, totalWidth
				- Math.max(secondsBitmap.getWidth(), secBitmap.getWidth())
				- minutesBitmap.getWidth(), totalHeight - minBitmap.getHeight()
				- minutesBitmap.getHeight(), null);
		canvas.drawBitmap(minBitmap, 0,
				totalHeight - minBitmap.getHeight(), null);

		canvas.drawBitmap(secondsBitmap, totalWidth - secondsBitmap.getWidth(),
				totalHeight - secBitmap.getHeight() - secondsBitmap.getHeight(),
				null);
		canvas.drawBitmap(secBitmap, totalWidth - secBitmap.getWidth(),
				totalHeight - secBitmap.getHeight(), null);

		return bitmap;
	}

	/**
	 * Returns a bitmap cut to the text: width is the measured advance and height is ascent plus
	 * descent, each rounded to the nearest pixel, with the baseline at -ascent so glyph tops start
	 * at row 0.
	 */
	private static Bitmap renderText(Context context, String text, float size,
			int color) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		paint.setColor(color);

		paint.setTextAlign(Align.LEFT);
		final AssetManager am = context.getAssets();
		paint.setTypeface(Typeface.createFromAsset(am, "digital-7.ttf"));
		paint.setStyle(Style.FILL);
		paint.setShadowLayer(10f, 0, 0, Color.BLACK);

		final float baseline = -paint.ascent();
		int width = (int) (paint.measureText(text) + 0.5f);
		int height = (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()) + 0.5f);
		final Bitmap image = Bitmap.createBitmap(width, height,
				Config.ARGB_8888);
		final Canvas canvas = new Canvas(image);
		canvas.drawText(text, 0, baseline, paint);
		return image;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// The custom action redraws every instance of the concrete subclass; super.onReceive still
		// runs so the standard widget broadcasts are dispatched as usual.
		if ("UPDATE".equals(action)) {
			final AppWidgetManager widgetMgr = AppWidgetManager
					.getInstance(context);
			final int[] appWidgetIds = widgetMgr
					.getAppWidgetIds(new ComponentName(context, getClass()));

			onUpdate(context, widgetMgr, appWidgetIds);
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {

			final RemoteViews views = new RemoteViews(context.getPackageName(),
					LayoutIds.widget);

			// 110 dp is converted to pixels for the device density, so the digit sizes follow the
			// screen.
			int clockWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 110,
					context.getResources().getDisplayMetrics());

			views.setImageViewBitmap(
					ViewIds.clockView,
					renderClock(context,
							clockWidth));

			Intent configIntent = new Intent(context, activityClass);
			PendingIntent configPendingIntent = PendingIntent.getActivity(
					context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(
					ViewIds.clockView,
					configPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetId, views);

		}
	}
}
