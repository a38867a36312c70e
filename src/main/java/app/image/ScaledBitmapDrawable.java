/*
 * Draws an image from a Uri onto a canvas at a given offset and zoom. It uses a decoded region
 * when the zoomed image exceeds the canvas or bitmap size limits, and a sampled full bitmap
 * otherwise. The constructor starts a background thread that reads the EXIF orientation and pixel
 * bounds and stores them through setSourceInfo; until then draw can only show the placeholder.
 * draw runs under the object lock and lazily starts a region decoder on another thread. Background
 * results end in view.postInvalidate, so the view redraws and calls draw again. cancel sets a
 * volatile flag that those threads check between steps.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import exif.MediaMetadataReader;
import app.storage.FileHandle;
import app.storage.FileOps;
import util.Log2Util;

public class ScaledBitmapDrawable implements BitmapLoadListener {

    /**
     * Guards the one-time start of the region decoder thread. It is never reset, so if the decoder
     * fails to open, draw keeps using the full loader for good.
     */
    private boolean decodingStarted = false;

    /**
     * Written by the decoder thread and read by draw and cancel, hence volatile. It stays null
     * until construction finishes, and for good if construction fails.
     */
    private volatile RegionDecoder tileDecoder = null;

    /**
     * Reused across draw calls; each use begins with setRotate, which replaces any earlier
     * transform.
     */
    private final Matrix matrix = new Matrix();
    private final Rect sourceRect = new Rect();
    /**
     * Gray at half alpha (set in the constructor), used for the box drawn when the size is known
     * but neither a bitmap nor a placeholder is available.
     */
    private final Paint paint = new Paint();
    private final Rect destRect = new Rect();

    /**
     * Raw, unrotated pixel size, guarded by the object lock together with orientation; draw treats
     * any value not above zero as unknown.
     */
    private int imageWidth = 0, imageHeight = 0;
    /**
     * EXIF orientation, kept in 1..8 because the reader replaces anything else with 1, so every
     * orientation switch in draw has a matching case.
     */
    private int orientation = 1;
    private final View view;
    private ImageRequest fullLoader;
    /**
     * Set by cancel from any thread and polled by the worker threads and isActive.
     */
    private volatile boolean cancelled = false;
    private final Uri uri;
    private final Bitmap placeholder;
    /**
     * 0 fits without enlarging, 2 fills, and any other value fits and may enlarge; see
     * computeScale.
     */
    private final int fitMode;

    public ScaledBitmapDrawable(final View view, final Uri uri, final Bitmap placeholder, int fitMode) throws IOException {
        this.view = view;
        this.uri = uri;
        this.placeholder = placeholder;
        this.fitMode = fitMode;

        paint.setColor(Color.argb(128, 128, 128, 128));
        paint.setStyle(Paint.Style.FILL);

        // With no Uri there is no loader and no size thread, so the size stays zero and draw can
        // only show the placeholder or nothing.
        if (uri == null) {
            return;
        }

        fullLoader = new ImageRequest(view.getContext(), uri, this);

        // Loads image information (size only) in a thread
        new Thread("BitmapDrawer") {
            @Override
            public void run() {
                // Gets the EXIF orientation if possible
                String scheme = uri.getScheme();
                InputStream inputStream;
                int decodedOrientation = 1;

                // Schemes other than file and content are opened through FileOps as a FileHandle;
                // file and content Uris take the content resolver path further down.
                if (!scheme.equals("file") && !scheme.equals("content")) {
                    FileHandle f;

                    try {
                        f = FileOps.openFile(view.getContext(), uri);
                        inputStream = new BufferedInputStream(f.openInputStream());
                    } catch (IOException e) {
                        return;
                    }
                    // The mark lets the stream rewind after the EXIF read so the bounds decode
                    // starts from the first byte. If the reader consumed more than 65536 bytes,
                    // reset fails and the handle is opened again instead.
                    inputStream.mark(65536);

                    try {
                        Integer o = MediaMetadataReader.readOrientation(inputStream);
                        // Null or out-of-range values fall back to 1, the normal orientation.
                        if (o == null || o < 1 || o > 8) {
                            o = 1;
                        }
                        decodedOrientation = o;
                    } catch (IOException e) {
                        // Ignore
                    }

                    // Cancellation is checked after each blocking step, so a cancelled drawable
                    // stops early and closes the stream it opened.
                    if (cancelled) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                        return;
                    }

                    try {
                        inputStream.reset();
                    } catch (IOException e) {
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            // Ignore
                        }

                        try {
                            inputStream = new BufferedInputStream(f.openInputStream());
                        } catch (IOException e1) {
                            return;
                        }
                    }

                    if (cancelled) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                        return;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes only the header to fill outWidth and outHeight, without allocating
                    // pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }

                    if (cancelled) {
                        return;
                    }

                    // Stores size and orientation in one locked call, so draw never sees a new
                    // size paired with a stale orientation.
                    setSourceInfo(options.outWidth, options.outHeight, decodedOrientation);

                    // Queues a redraw from this worker thread so draw runs again with the new
                    // size.
                    view.postInvalidate();
                    return;
                }

                try {
                    // A failure to open ends the thread and leaves the size unknown.
                    inputStream = new BufferedInputStream(view.getContext().getContentResolver().openInputStream(uri));
                } catch (FileNotFoundException | IllegalArgumentException | SecurityException e) {
                    return;
                }

                if (cancelled) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                    return;
                }

                try {
                    Integer o = MediaMetadataReader.readOrientation(inputStream);
                    if (o == null || o < 1 || o > 8) {
                        o = 1;
                    }
                    decodedOrientation = o;
                } catch (IOException e) {
                    // Ignore
                }

                // This stream is closed rather than rewound; the bounds are read through a
                // separate file descriptor below.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore
                }

                if (cancelled) {
                    return;
                }

                ParcelFileDescriptor descriptor;

                try {
                    descriptor = view.getContext().getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException e) {
                    return;
                }

                if (cancelled) {
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                    return;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // draw only accepts sizes above zero, so a failed bounds decode keeps the image
                // treated as unknown.
                BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);

                try {
                    descriptor.close();
                } catch (IOException e) {
                    // Ignore
                }

                if (cancelled) {
                    return;
                }

                setSourceInfo(options.outWidth, options.outHeight, decodedOrientation);

                view.postInvalidate();
            }
        }.start();
    }

    /**
     * Returns the factor that maps image pixels into the target box. Example: 4000x3000 into
     * 1000x1000 gives min(0.25, 0.333) = 0.25 for fit and 0.333 for fill. Mode 0 also caps at 1.0,
     * so a 500x400 image stays at 1.0 instead of 2.0.
     */
    private double computeScale(final int imageWidth, final int imageHeight, final int width, final int height) {
        switch (fitMode) {
            case 0:
                // Fits without enlarging
                double scale = Math.min((double) width / imageWidth, (double) height / imageHeight);
                if (scale > 1.0) {
                    scale = 1.0;
                }
                return scale;
            case 2:
                // Fills the area
                return Math.max((double) width / imageWidth, (double) height / imageHeight);
            default:
                return Math.min((double) width / imageWidth, (double) height / imageHeight);
        }
    }

    /**
     * Orientations 5 to 8 turn the image a quarter turn, so the displayed height is the raw width.
     * Both getters take the lock so they agree with setSourceInfo.
     */
    private synchronized int getImageHeight() {
        if (orientation >= 5) {
            return imageWidth;
        } else {
            return imageHeight;
        }
    }

    private synchronized int getImageWidth() {
        if (orientation >= 5) {
            return imageHeight;
        } else {
            return imageWidth;
        }
    }

    /**
     * Called from the size thread; synchronized with draw so the three values change together.
     */
    private synchronized void setSourceInfo(int width, int height, int orientation) {
        imageWidth = width;
        imageHeight = height;
        this.orientation = orientation;
    }

    /**
     * postInvalidate may be called from any thread. The bitmap argument is ignored; draw fetches
     * bitmaps from its loaders on the next pass.
     */
    @Override
    public void onTileLoaded(int x, int y, Bitmap bitmap) {
        view.postInvalidate();
    }

    /**
     * Turns false once cancel has run.
     */
    @Override
    public boolean isActive() {
        return !cancelled;
    }

    /**
     * Draws the image.
     *
     * @param canvas Canvas
     * @param left   Left of the destination rectangle
     * @param top    Top of the destination rectangle
     * @param scale  Scale at which the image is displayed
     * @return Draw state: 0 whole image, 1 decoded region, 2 empty rectangle, 3 no visible height,
     * 4 no visible width, 5 placeholder, -1 nothing drawn
     */
    public synchronized int draw(final Canvas canvas, final int left, final int top, final double scale) {
        // Both raw sizes must be known; otherwise only the placeholder path at the end can draw.
        if (imageWidth > 0 && imageHeight > 0) {
            // Base fit factor for the canvas times the caller's zoom. Example: 4000x3000 on a
            // 1000x1000 canvas with fit mode 1 and scale 2 gives 0.25 * 2 = 0.5, so the scaled
            // image is 2000x1500.
            double factor = computeScale(getImageWidth(), getImageHeight(), canvas.getWidth(), canvas.getHeight()) * scale;
            final int scaledWidth = (int) (getImageWidth() * factor + 0.5), scaledHeight = (int) (getImageHeight() * factor + 0.5);

            // destRect holds the visible part in scaled-image coordinates, not canvas coordinates.
            // With left = -300 it spans 300 to 1000 - (-300) = 1300 across the 2000-wide image.
            destRect.left = (left < 0 ? -left : 0);

            if (left + scaledWidth < canvas.getWidth()) {
                destRect.right = scaledWidth;
            } else {
                destRect.right = canvas.getWidth() - left;
            }

            // Nothing of the image falls inside the canvas horizontally, for instance when it lies
            // wholly to the left or right.
            if (destRect.width() <= 0) {
                return 4;
            }

            destRect.top = (top < 0 ? -top : 0);

            if (top + scaledHeight < canvas.getHeight()) {
                destRect.bottom = scaledHeight;
            } else {
                destRect.bottom = canvas.getHeight() - top;
            }

            if (destRect.height() <= 0) {
                return 3;
            }

            boolean partial;
            int limitWidth, limitHeight;

            // Tiles are decoded in raw orientation, so for quarter-turned orientations the canvas
            // height bounds a tile's width and the test swaps the scaled axes.
            if (orientation < 5) {
                // Each limit is the smaller of the canvas size and the largest bitmap the canvas
                // can draw. A scaled image larger than either needs a region rather than the whole
                // bitmap.
                limitWidth = Math.min(canvas.getWidth(), canvas.getMaximumBitmapWidth());
                limitHeight = Math.min(canvas.getHeight(), canvas.getMaximumBitmapHeight());
                partial = limitWidth < scaledWidth || limitHeight < scaledHeight;
            } else {
                limitWidth = Math.min(canvas.getHeight(), canvas.getMaximumBitmapHeight());
                limitHeight = Math.min(canvas.getWidth(), canvas.getMaximumBitmapWidth());
                partial = limitWidth < scaledHeight || limitHeight < scaledWidth;
            }

            Bitmap tile = null;

            // Tries to load a region
            if (partial && uri != null) {
                // The first time a region is needed, the decoder is built on a separate thread;
                // this frame falls through to the full loader.
                if (!decodingStarted) {
                    decodingStarted = true;

                    new Thread("BitmapDrawer") {
                        @Override
                        public void run() {
                            // Initializes region decoder
                            try {
                                tileDecoder = new RegionDecoder(view, uri);
                                // cancel may have run while the decoder was being built and seen
                                // tileDecoder as null, so the thread stops the new decoder itself.
                                if (cancelled) {
                                    tileDecoder.stop();
                                }
                            } catch (IOException e) {
                                tileDecoder = null;
                            }

                            // Redraws whether construction worked or not, so draw either uses the
                            // decoder or keeps the full loader.
                            view.postInvalidate();
                        }
                    }.start();
                } else {
                    if (tileDecoder != null) {
                        // Tries to decode a portion of the bitmap
                        switch (orientation) {
                            // Maps the visible horizontal span back to raw columns, measuring from
                            // the far edge in mirrored cases. Example with factor 0.5, scaledWidth
                            // 2000 and destRect 300 to 1300: normal gives columns 600 to 2600,
                            // ROTATE_180 gives (2000 - 1300) / 0.5 = 1400 to 3400.
                            case ExifInterface.ORIENTATION_NORMAL:
                            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                sourceRect.left = (int) (destRect.left / factor + 0.5);
                                sourceRect.right = (int) (destRect.right / factor + 0.5);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                sourceRect.left = (int) ((scaledWidth - destRect.right) / factor + 0.5);
                                sourceRect.right = (int) ((scaledWidth - destRect.left) / factor + 0.5);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                            case ExifInterface.ORIENTATION_TRANSPOSE:
                                // For these quarter turns, the displayed vertical span selects the
                                // raw columns.
                                sourceRect.left = (int) (destRect.top / factor + 0.5);
                                sourceRect.right = (int) (destRect.bottom / factor + 0.5);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                            case ExifInterface.ORIENTATION_TRANSVERSE:
                                sourceRect.left = (int) ((scaledHeight - destRect.bottom) / factor + 0.5);
                                sourceRect.right = (int) ((scaledHeight - destRect.top) / factor + 0.5);
                                break;
                        }

                        // Same mapping for raw rows; the quarter-turned orientations take them
                        // from the displayed horizontal span.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_NORMAL:
                            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                sourceRect.top = (int) (destRect.top / factor + 0.5);
                                sourceRect.bottom = (int) (destRect.bottom / factor + 0.5);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                sourceRect.top = (int) ((scaledHeight - destRect.bottom) / factor + 0.5);
                                sourceRect.bottom = (int) ((scaledHeight - destRect.top) / factor + 0.5);
                                break;
                            case ExifInterface.ORIENTATION_TRANSPOSE:
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                sourceRect.top = (int) (destRect.left / factor + 0.5);
                                sourceRect.bottom = (int) (destRect.right / factor + 0.5);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                            case ExifInterface.ORIENTATION_TRANSVERSE:
                                sourceRect.top = (int) ((scaledWidth - destRect.right) / factor + 0.5);
                                sourceRect.bottom = (int) ((scaledWidth - destRect.left) / factor + 0.5);
                                break;
                        }

                        // Rounding can yield an empty region; then no region is requested and the
                        // full loader covers the frame.
                        if (sourceRect.width() > 0 && sourceRect.height() > 0) {
                            int ratio;

                            // ratio is the sample size: raw pixels per canvas pixel along the
                            // tighter axis, so the decoded tile is not much smaller than the
                            // canvas. Example: a 4000x3200 region on a 1000x800 canvas gives
                            // min(4, 4) = 4 before rounding.
                            if (orientation < 5) {
                                ratio = Math.min(sourceRect.width() / canvas.getWidth(),
                                        sourceRect.height() / canvas.getHeight());
                            } else {
                                ratio = Math.min(sourceRect.height() / canvas.getWidth(),
                                        sourceRect.width() / canvas.getHeight());
                            }

                            // Values below 1 become 1, then the result is turned into a power of
                            // two through Log2Util.floorLog2.
                            ratio = 1 << Log2Util.floorLog2((ratio < 1 ? 1 : ratio));
                            // Doubles the sample size until the decoded tile fits within the
                            // canvas's bitmap size limits.
                            while (sourceRect.width() / ratio > canvas.getMaximumBitmapWidth()
                                    || sourceRect.height() / ratio > canvas.getMaximumBitmapHeight()) {
                                ratio *= 2;
                            }

                            // A null result leaves tile null, so the full loader below covers this
                            // frame.
                            tile = tileDecoder.getRegion(sourceRect, ratio);

                            if (tile != null) {
                                // The tile holds 1/ratio of the region's pixels per axis, so the
                                // factor grows by ratio to keep the same on-screen size.
                                factor *= ratio;
                            }
                        }
                    }
                }
            }

            if (tile == null) {
                // Loads a full version of the bitmap if no region could be loaded
                fullLoader.requestSize(limitWidth, limitHeight);
                tile = fullLoader.getBitmap();

                if (tile != null) {
                    // The loaded bitmap can be smaller than the image, so the factor is rescaled
                    // by raw size over bitmap size along the longer raw side. Example: a 4000-wide
                    // image loaded at 1000 wide multiplies the factor by 4.
                    if (imageWidth > imageHeight) {
                        factor *= imageWidth;
                        factor /= tile.getWidth();
                    } else {
                        factor *= imageHeight;
                        factor /= tile.getHeight();
                    }
                }

                // A whole bitmap is placed at the raw offset, not at the clamped visible edge used
                // for regions.
                partial = false;
            }

            if (tile != null) {
                // Builds the raw-to-displayed transform: rotate or mirror about the origin, shift
                // back into positive coordinates, then scale. Example: ROTATE_90 turns a 1000x800
                // tile so x runs from -800 to 0, and translating by the tile height 800 moves it
                // to 0..800.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        matrix.setRotate(0);
                        matrix.postScale((float) factor, (float) factor);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setRotate(0);
                        matrix.postTranslate(-tile.getWidth(), 0);
                        matrix.postScale((float) -factor, (float) factor);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        matrix.postTranslate(tile.getWidth(), tile.getHeight());
                        matrix.postScale((float) factor, (float) factor);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setRotate(180);
                        matrix.postTranslate(0, tile.getHeight());
                        matrix.postScale((float) -factor, (float) factor);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale((float) -factor, (float) factor);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        matrix.postTranslate(tile.getHeight(), 0);
                        matrix.postScale((float) factor, (float) factor);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(270);
                        matrix.postTranslate(-tile.getHeight(), tile.getWidth());
                        matrix.postScale((float) -factor, (float) factor);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(270);
                        matrix.postTranslate(0, tile.getWidth());
                        matrix.postScale((float) factor, (float) factor);
                        break;
                }

                // A region already starts at the visible edge, so negative offsets are clamped to
                // 0; with left -300 it is drawn at x 0.
                if (partial) {
                    matrix.postTranslate((left < 0 ? 0 : left), (top < 0 ? 0 : top));
                } else {
                    // The whole bitmap sits at the raw offset and the canvas clips the off-screen
                    // part.
                    matrix.postTranslate(left, top);
                }

                canvas.drawBitmap(tile, matrix, null);

                if (partial) {
                    return 1;
                }

                return 0;
            }

            // Size known but no bitmap and no placeholder: fills the full scaled bounds with the
            // translucent gray paint. With a placeholder, control falls through and draws that
            // instead.
            if (placeholder == null) {
                canvas.drawRect(left, top, left + scaledWidth, top + scaledHeight, paint);
                return 2;
            }
        }

        if (placeholder != null) {
            // The placeholder gets the same fit mode and zoom, based on its own size, with no
            // orientation applied.
            final double factor = computeScale(placeholder.getWidth(), placeholder.getHeight(), canvas.getWidth(), canvas.getHeight()) * scale;
            matrix.setRotate(0);
            matrix.postScale((float) factor, (float) factor);
            matrix.postTranslate(left, top);
            canvas.drawBitmap(placeholder, matrix, null);

            return 5;
        }

        return -1;
    }

    /**
     * Gets the image's EXIF orientation.
     *
     * @return Image's orientation
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Gets the scaled height of the bitmap for the given dimensions.
     *
     * @param maxWidth  Maximum width
     * @param maxHeight Maximum height
     * @return Scaled height
     */
    public int getScaledHeight(int maxWidth, int maxHeight) {
        // Sizes like draw but without zoom: the oriented image if its size is known, else the
        // placeholder, else the box itself. Example: 4000x3000 in 1000x1000 with fit gives 3000 *
        // 0.25 = 750.
        synchronized (this) {
            if (imageWidth > 0 && imageHeight > 0) {
                final double factor = computeScale(getImageWidth(), getImageHeight(), maxWidth, maxHeight);
                return (int) (getImageHeight() * factor);
            }

            if (placeholder != null) {
                final double factor = computeScale(placeholder.getWidth(), placeholder.getHeight(), maxWidth, maxHeight);
                return (int) (placeholder.getHeight() * factor);
            }

            return maxHeight;
        }
    }

    /**
     * Gets the scaled width of the bitmap for the given dimensions.
     *
     * @param maxWidth  Maximum width
     * @param maxHeight Maximum height
     * @return Scaled width
     */
    public int getScaledWidth(int maxWidth, int maxHeight) {
        // Width counterpart of getScaledHeight, returning maxWidth when nothing is known.
        synchronized (this) {
            if (imageWidth > 0 && imageHeight > 0) {
                final double factor = computeScale(getImageWidth(), getImageHeight(), maxWidth, maxHeight);
                return (int) (getImageWidth() * factor);
            }

            if (placeholder != null) {
                final double factor = computeScale(placeholder.getWidth(), placeholder.getHeight(), maxWidth, maxHeight);
                return (int) (placeholder.getWidth() * factor);
            }

            return maxWidth;
        }
    }

    /**
     * Can run while worker threads are active; a decoder still being built is stopped by its own
     * thread once it sees the flag.
     */
    public void cancel() {
        cancelled = true;
        if (fullLoader != null) {
            fullLoader.cancel();
        }
        if (tileDecoder != null) {
            tileDecoder.stop();
        }
    }
}
