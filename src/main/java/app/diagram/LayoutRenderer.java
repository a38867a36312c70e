/*
 * Draws a preview of a Layout. render fits the layout's ratio into the given bounds, scales each
 * normalised placement to pixels, and paints it as a translucent rectangle coloured by its content
 * type. It returns a new ARGB_8888 bitmap.
 */
package app.diagram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public abstract class LayoutRenderer {

    public static Bitmap render(Layout layout, int width, int max) {

        final int w;
        final int h;

        // fit the layout's aspect ratio into width x max
        int h1 = (int) Math.round(width / layout.scale);
        // If the full width would make the bitmap too tall, the height is capped and the width is
        // derived instead. Example: width 300 and scale 2/3 give h1 450; with max 400 the bitmap
        // becomes 267 x 400, since round(400 * 2/3) = 267.
        if (h1 > max) {
            w = (int) Math.round(max * layout.scale);
            h = max;
        } else {
            w = width;
            h = h1;
        }

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        c.drawColor(Color.argb(0xAA, 0xFF, 0xFF, 0xFF));

        Paint p1 = new Paint();
        p1.setColor(Color.argb(0xAA, 0x00, 0xFF, 0x00));

        Paint p2 = new Paint();
        p2.setColor(Color.argb(0x66, 0x66, 0x66, 0x66));

        // Items are drawn in list order, so later ones paint over earlier ones; types other than
        // 0, 1 and 2 are not drawn.
        for (Placement i : (List<Placement>) layout.getItems()) {
            switch (i.getContent().getType()) {
                case 2:
                    // text element, drawn in its background colour at half alpha
                    Paint p3 = new Paint();
                    p3.setColor(((TextStyle) i.getContent()).getBackgroundColor());
                    // Halves whatever alpha the background colour carries, so an opaque colour
                    // drops to 127.
                    p3.setAlpha(p3.getAlpha() / 2);
                    RectF r3 = new RectF((float) (i.left() * w), (float) (i.top() * h),
                            (float) (i.left() * w + i.width() * w), (float) (i.top() * h + i.height() * h));
                    // Shrinking each side by one pixel leaves a visible seam between rectangles
                    // that touch.
                    r3.inset(1, 1);
                    c.drawRect(r3, p3);
                    break;
                case 1:
                    RectF r2 = new RectF((float) (i.left() * w), (float) (i.top() * h),
                            (float) (i.left() * w + i.width() * w), (float) (i.top() * h + i.height() * h));
                    r2.inset(1, 1);
                    c.drawRect(r2, p2);
                    break;
                case 0:
                    RectF r1 = new RectF((float) (i.left() * w), (float) (i.top() * h),
                            (float) (i.left() * w + i.width() * w), (float) (i.top() * h + i.height() * h));
                    r1.inset(1, 1);
                    c.drawRect(r1, p1);
                    break;
            }
        }

        return b;
    }

}
