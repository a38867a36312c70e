/*
 * Tests CollageActivity end to end with three solid-colour JPEGs written to a temporary folder.
 * The saved template set in the activity's preferences is first forced to the photos-only set,
 * then the activity is started with the three URIs. The first child of the collage view is scanned
 * for GalleryViews to learn which photos the cells show. Saving through the menu must leave
 * exactly one JPEG whose size equals the cell container's layout size, reported to the media
 * scanner and confirmed by a toast. Sharing must write a second file and offer its URI through the
 * chooser.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import app.util.StorageUtil;
import eu.brisario.android.commons.gallery.GalleryView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * CollageActivity started with three photos shows them in its cells, saves the collage as a JPEG in
 * the public collage directory and shares it through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a 120×90 bitmap filled with one colour as a JPEG at quality 90 and returns its file
     * URI; giving each photo its own colour keeps the three inputs different.
     */
    private Uri jpeg(final String name, final int color) throws IOException {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void showsThePhotosSavesAndSharesTheCollage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // template set 2: photos only
        app.getSharedPreferences("CollageActivity", Context.MODE_PRIVATE).edit()
                .putInt("templateSet", 2).commit();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(jpeg("a.jpg", Color.RED));
        uris.add(jpeg("b.jpg", Color.GREEN));
        uris.add(jpeg("c.jpg", Color.BLUE));
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class,
                new Intent(app, CollageActivity.class).putExtra("uris", uris)).setup().visible().get();
        // Lets posted layout and image loading finish before the cells are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Child 0 of the collage view holds the cells; children that are not GalleryViews are
        // skipped below.
        ViewGroup cells = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.collage)).getChildAt(0);
        List<Uri> shown = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (cells.getChildAt(i) instanceof GalleryView) {
                GalleryView gallery = (GalleryView) cells.getChildAt(i);
                shown.add(gallery.getMediaSupplier().getUri(gallery.getCurrentIndex()));
            }
        }
        // Together these require at least one filled cell, only input photos shown, and no photo
        // twice, since a set of the shown URIs must be as large as the list.
        assertFalse(shown.isEmpty());
        assertTrue(uris.containsAll(shown));
        assertEquals(shown.size(), new HashSet<>(shown).size());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.save));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one file is expected in the public collage directory, so it must be empty before
        // the save.
        File[] saved = StorageUtil.publicDirectory(app.getString(R.string.collageDirectory)).listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds only the JPEG header is read, filling outWidth and outHeight
        // without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        // The saved picture has the cell container's layout width and height in pixels.
        assertEquals(cells.getLayoutParams().width, size.outWidth);
        assertEquals(cells.getLayoutParams().height, size.outHeight);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals(app.getString(R.string.imageSaved), ShadowToast.getTextOfLatestToast());

        // share saves another collage and offers that file
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        shadowOf(Looper.getMainLooper()).idle();
        // The share starts a chooser, and the send intent it wraps sits in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Two files now sit in the directory: the first save and the one written for sharing.
        assertEquals(2, saved[0].getParentFile().listFiles().length);
        assertTrue(new File(shared.getPath()).exists());
    }
}
