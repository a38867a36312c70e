/*
 * Holds one gallery page: a scaled bitmap drawable plus the page's own zoom factor and vertical
 * scroll offset. Callers change state through zoom and scroll, then call draw, which recomputes
 * the page height for the canvas, corrects the offset and passes offset and scale to the renderer.
 * recycle cancels the renderer, and getExtent returns its orientation value.
 */
package eu.brisario.android.commons.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.IOException;

import app.image.ScaledBitmapDrawable;

class GalleryPage {

  private final ScaledBitmapDrawable renderer;
  private double scale = 1.0;
  private int offset = 0;
  private boolean centerPending;

  GalleryPage(View view, Uri uri, Bitmap raw, int width) throws IOException {
    renderer = new ScaledBitmapDrawable(view, uri, raw, width);
    // Centering on the first oversized draw is armed only when the constructor width is 2.
    this.centerPending = width == 2;
  }

  /**
   * Rounds to nearest by adding 0.5 before truncating: scale 1.5 on a scaled height of 400 gives
   * 600.5, then 600.
   */
  private int scaleFirst(int width, int height) {
    return (int) (scale * renderer.getScaledHeight(width, height) + 0.5);
  }

  void scroll(int y) {
    offset += y;
  }

  int draw(Canvas canvas, int offsetX) {
    int scaledHeight = scaleFirst(canvas.getWidth(), canvas.getHeight());
    // Runs once: a 600 px page on a 500 px canvas gets offset -50, the midpoint, which the clamp
    // below keeps within -100 to 0.
    if (centerPending && (scaledHeight > canvas.getHeight())) {
      centerPending = false;
      offset = (canvas.getHeight() - scaledHeight) / 2;
    }
    // Center the page when it fits, otherwise keep the offset inside the canvas
    if (scaledHeight <= canvas.getHeight()) {
      offset = (canvas.getHeight() - scaledHeight) / 2;
    } else if (offset > 0) {
      offset = 0;
    } else if (offset < canvas.getHeight() - scaledHeight) {
      offset = canvas.getHeight() - scaledHeight;
    }
    return renderer.draw(canvas, offsetX, offset, scale);
  }

  public int getExtent() {
    return renderer.getOrientation();
  }

  double getScale() {
    return scale;
  }

  int scaleSecond(int width, int height) {
    return (int) (scale * renderer.getScaledWidth(width, height) + 0.5);
  }

  int getOffset() {
    return offset;
  }

  void recycle() {
    this.renderer.cancel();
  }

  void zoom(double scaleFactor) {
    this.scale *= scaleFactor;
  }
}
