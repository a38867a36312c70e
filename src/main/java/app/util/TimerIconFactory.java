package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class TimerIconFactory {
	/**
	 * These paints are shared by every call, so each draw sets its color and style again first.
	 */
	static final Paint fillPaint=new Paint(Paint.ANTI_ALIAS_FLAG),
			sectorPaint=new Paint(Paint.ANTI_ALIAS_FLAG),
			ringPaint=new Paint(Paint.ANTI_ALIAS_FLAG),
			borderPaint=new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Creates a round timer icon. The background darkens with every started
	 * 12 hours, the sector shows the time passed within the current 12 hours.
	 * @param max maximum width and height, in pixels
	 */
	public static Bitmap createTimerIcon(long duration,int max) {
		Bitmap ret=Bitmap.createBitmap(max,max,Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(ret);
		// Counts started 12-hour periods. 1000*60*60*12 = 43,200,000, which still fits in an int.
		int days=(int)(duration/(1000*60*60*12));
		int red;
		if (days<=1) {
			red=255;
		} else {
			// Each period after the first darkens by 34; e.g. 3 gives 255-68=187. From 9 periods
			// on it stays at 0.
			red=Math.max(0,255-(days-1)*34);
		}
		if (days==0) {
			//white background
			fillPaint.setColor(Color.argb(255,255,255,255));
		} else {
			fillPaint.setColor(Color.argb(255,red,0,0));
		}
		fillPaint.setStyle(Paint.Style.FILL);
		c.drawCircle(c.getWidth()/2f,c.getHeight()/2f,c.getWidth()/2f,fillPaint);
		if (days>0) {
			// The sector is one step darker than the background so it stays distinct; both reach 0
			// at the end.
			red-=34;
			if (red<0) red=0;
		}
		//red segment
		duration=(int)(duration%(1000*60*60*12));
		duration/=1000;//to seconds
		duration/=60;//to minutes
		// One minute is 0.5 degrees and the sweep starts at 12 o'clock; e.g. 210 minutes gives 105
		// degrees.
		float start=-90f,sweep=(int)duration*(360f/(12*60));
		sectorPaint.setColor(Color.argb(255,red,0,0));
		sectorPaint.setStyle(Paint.Style.FILL);
		c.drawArc(0,0,c.getWidth(),c.getHeight(),start,sweep,true,sectorPaint);
		//ring
		float strokeWidth=0.05f*max;
		ringPaint.setColor(-1);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		c.drawCircle(c.getWidth() / 2F, c.getHeight() / 2F,c.getWidth()/2f-(strokeWidth/2f), ringPaint);
		//border
		borderPaint.setColor(-16777216);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(strokeWidth/2f);
		c.drawCircle(c.getWidth() / 2F, c.getHeight() / 2F,(c.getWidth()/2f-strokeWidth), borderPaint);
		return ret;
	}


}
