/*
 * Draws a compass strip: a tick with a heading label every 10 degrees of azimuth, placed by the
 * projection along its horizon line and rotated by the display roll. setProjection stores the
 * projection and requests a redraw. onDraw sizes the text from the canvas, then calls drawLabel
 * for each tick.
 */
package eu.brisario.photomap.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class ARCompassView extends View {

    private final Paint markerPaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private final Paint labelPaint = new Paint();
    private volatile Projection2 projection = null;
    /**
     * Set in onDraw before drawLabel uses it; it is 7% of the smaller canvas side, e.g. 75.6 for a
     * 1080-pixel side, and serves as both text size and gap.
     */
    private float textOffset;

    public ARCompassView(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        initPaints();
    }

    private void drawLabel(Canvas canvas, float x, float y, String label) {
        // A 10-pixel-wide, 40-pixel-tall tick hanging below y, filled red and then outlined white.
        canvas.drawRect(x - 5, y, 5 + x, 40 + y, markerPaint);
        canvas.drawRect(x - 5, y, 5 + x, 40 + y, outlinePaint);
        canvas.save();
        // The text sits 60 pixels plus one text size below the tick top and is turned 45 degrees
        // around its own anchor; save and restore keep the rotation off the next tick.
        canvas.rotate(-45, x, y + 60 + textOffset);
        // Drawn twice: red fill first, then a white stroke outline over it.
        canvas.drawText(label, x, y + 60 + textOffset, markerPaint);
        canvas.drawText(label, x, y + 60 + textOffset, labelPaint);
        canvas.restore();
    }

    private void initPaints() {
        markerPaint.setColor(Color.RED);
        markerPaint.setAlpha(200);
        markerPaint.setStrokeWidth(10);
        markerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        markerPaint.setTextAlign(Paint.Align.CENTER);

        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAlpha(200);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);

        labelPaint.setColor(Color.WHITE);
        labelPaint.setAlpha(200);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeWidth(2);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (projection == null) {
            return;
        }

        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();
        textOffset = Math.min(viewWidth, viewHeight) * 0.07f;
        markerPaint.setTextSize(textOffset);
        labelPaint.setTextSize(textOffset);
        float viewY = projection.getVerticalPosition(viewHeight);
        float roll = projection.getDisplayRoll();
        canvas.rotate(roll, viewWidth / 2.0f, viewY);
        // 36 ticks from -180 up to 170; 180 itself is not drawn because it would fall on -180.
        for (int azimuth = -180; azimuth < 180; azimuth += 10) {
            float viewX = projection.getHorizontalPosition(viewWidth, azimuth);
            String label = switch (azimuth) {
                case -180 -> "S";
                case -90 -> "W";
                case 0 -> "N";
                case 90 -> "E";
                // Negative azimuths are shown on a 0 to 360 scale, e.g. -170 becomes 190°.
                default -> azimuth < 0 ? (azimuth + 360) + "°" : azimuth + "°";
            };
            drawLabel(canvas, viewX, viewY, label);
        }
    }

    public void setProjection(Projection2 projection) {
        this.projection = projection;
        invalidate();
    }
}
