package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.storage.FileHandle;
import util.Log2Util;

/**
 * Static helpers for orientation, scaling and sampled bitmap decoding.
 */
public abstract class BitmapUtils {

    /**
     * Applies an EXIF orientation to a bitmap.
     *
     * @param bitmap      Original bitmap
     * @param orientation Orientation
     * @return Oriented bitmap
     */
    public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        // Returns a new bitmap for orientations 2 to 8 and the input itself otherwise; the input
        // is not recycled here. Each translate brings the turned or mirrored image back into
        // positive coordinates. Rotating 90 degrees sends (x, y) to (-y, x), so translating by the
        // height brings x back to 0..h. Orientations 5 to 8 swap width and height.
        final Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postTranslate(-bitmap.getWidth(), 0);
                matrix.postScale(-1, 1);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postTranslate(0, bitmap.getHeight());
                matrix.postScale(-1, 1);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                matrix.postTranslate(bitmap.getHeight(), 0);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postTranslate(-bitmap.getHeight(), bitmap.getWidth());
                matrix.postScale(-1, 1);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                matrix.postTranslate(0, bitmap.getWidth());
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Scales a bitmap so that its width / height are smaller than the specified width / height.
     *
     * @param bitmap Bitmap
     * @param width  Maximum width
     * @param height Maximum height
     * @return Scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Largest factor that fits both bounds, keeping the aspect ratio; it can also enlarge.
        // 4000x3000 into 1000x1000 gives 0.25, or 1000x750.
        final double factor = Math.min(
                (double) width / (double) bitmap.getWidth(),
                (double) height / (double) bitmap.getHeight());
        final int w = (int) (bitmap.getWidth() * factor);
        final int h = (int) (bitmap.getHeight() * factor);

        // A side that truncates to zero returns null, as a very thin image in small bounds does.
        if (w != 0 && h != 0) {
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        return null;
    }

    /**
     * Decodes a bitmap from a file descriptor and scales it to fit the given size.
     * <p>
     * First pass decodes with the computed sample size. If failed, halves the size and tries again
     * in a loop until success.
     * <p>
     *
     * @param fd        File descriptor
     * @param maxWidth  Maximum width
     * @param maxHeight Maximum height
     * @return Bitmap or null if decoding failed
     */
    public static Bitmap decodeSampledFileDescriptor(FileDescriptor fd, int maxWidth, int maxHeight) {
        // Sampling lands at or above the target size, then scaleBitmap fits it exactly.
        Bitmap bitmap = decodeFileDescriptorSampled(fd, maxWidth, maxHeight, false);

        if (bitmap != null) {
            final Bitmap scaledBitmap = scaleBitmap(bitmap, maxWidth, maxHeight);

            // Recycle only when a different object came back. This also frees the decoded bitmap
            // when scaling returned null.
            if (bitmap != scaledBitmap) {
                bitmap.recycle();
            }

            return scaledBitmap;
        }

        return null;
    }

    /**
     * Decodes a bitmap from a file descriptor.
     * <p>
     * First pass decodes with the computed sample size. If failed, halves the size and tries again
     * in a loop until success.
     * <p>
     *
     * @param fd         File descriptor
     * @param maxWidth   Maximum width
     * @param maxHeight  Maximum height
     * @param powerOfTwo Use power of two sample size
     * @return Bitmap or null if decoding failed
     */
    public static Bitmap decodeFileDescriptorSampled(FileDescriptor fd, int maxWidth, int maxHeight,
                                                     boolean powerOfTwo) {
        // Bounds pass first. If it fails, the sizes are -1, which counts as fitting and gives
        // sample size 1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFileDescriptor(fd, null, options);
        computeSampleSize(options, maxWidth, maxHeight, powerOfTwo);
        options.inJustDecodeBounds = false;

        // Each OutOfMemoryError doubles the sample size, halving both sides, and retries. A null
        // from the decoder is returned as is.
        while (true) {
            Bitmap bitmap;

            try {
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
                continue;
            }

            return bitmap;
        }
    }

    /**
     * Decodes a bitmap from a file handle and scales it to fit the given size.
     * <p>
     * First pass decodes with the computed sample size. If failed, halves the size and tries again
     * in a loop until success.
     *
     * @param fileHandle Handle of the stream
     * @param maxWidth   Maximum width
     * @param maxHeight  Maximum height
     * @return Bitmap or null if decoding failed
     */
    public static Bitmap decodeSampledStream(FileHandle fileHandle, int maxWidth, int maxHeight) {
        Bitmap bitmap = decodeStreamSampled(fileHandle, maxWidth, maxHeight, false);

        if (bitmap != null) {
            final Bitmap scaledBitmap = scaleBitmap(bitmap, maxWidth, maxHeight);

            if (bitmap != scaledBitmap) {
                bitmap.recycle();
            }

            return scaledBitmap;
        }

        return null;
    }

    /**
     * Decodes a bitmap from a file handle.
     * <p>
     * First pass decodes with the computed sample size. If failed, halves the size and tries again
     * in a loop until success.
     *
     * @param maxWidth   Maximum width
     * @param maxHeight  Maximum height
     * @param fileHandle Handle of the stream
     * @param powerOfTwo Use power of two sample size
     * @return Bitmap or null if decoding failed
     */
    private static Bitmap decodeStreamSampled(FileHandle fileHandle, int maxWidth, int maxHeight,
                                              boolean powerOfTwo) {
        InputStream inputStream;

        try {
            inputStream = new BufferedInputStream(fileHandle.openInputStream());
        } catch (IOException e) {
            return null;
        }

        // Rewinding after the bounds pass works only if it read at most 64 KiB; otherwise the
        // stream is reopened. The first loop pass rewinds before decoding, and each out-of-memory
        // retry rewinds the same way.
        inputStream.mark(65536);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(inputStream, null, options);
        computeSampleSize(options, maxWidth, maxHeight, powerOfTwo);
        options.inJustDecodeBounds = false;

        Bitmap bitmap;

        while (true) {
            try {
                inputStream.reset();
            } catch (IOException e) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    // Ignore
                }

                try {
                    inputStream = new BufferedInputStream(fileHandle.openInputStream());
                } catch (IOException e1) {
                    return null;
                }
            }

            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
                continue;
            }

            try {
                inputStream.close();
            } catch (IOException e1) {
                // Ignore
            }

            return bitmap;
        }
    }

    /**
     * Decodes a bitmap from a file.
     *
     * @param file File
     * @return Bitmap
     */
    public static Bitmap decodeFile(File file) throws IOException {
        // Throws when the file cannot be opened. The stream is closed even if decoding throws.
        InputStream inputStream = new BufferedInputStream(new FileInputStream(file));

        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Sets inSampleSize for a decoded size near maxWidth by maxHeight. An image already within
     * bounds gets 1. powerOfTwo takes the larger rounded-up ratio and makes it a power of two.
     * Otherwise it takes the smaller floor ratio, so every axis that exceeded its bound stays at
     * least that large. 5000x3000 into 1000x1000 gives max(5, 3) = 5 before the power of two, or
     * min(5, 3) = 3. Once the image exceeds them, both bounds must be positive, or the division
     * throws.
     */
    public static void computeSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight,
                                         boolean powerOfTwo) {
        if (options.outHeight <= maxHeight && options.outWidth <= maxWidth) {
            options.inSampleSize = 1;
        } else if (powerOfTwo) {
            options.inSampleSize = Math.max(
                    (options.outWidth + maxWidth - 1) / maxWidth,
                    (options.outHeight + maxHeight - 1) / maxHeight
            );
            options.inSampleSize = 1 << Log2Util.floorLog2(options.inSampleSize);
        } else {
            options.inSampleSize = Math.min(
                    options.outWidth / maxWidth,
                    options.outHeight / maxHeight
            );

            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }
        }
    }
}
