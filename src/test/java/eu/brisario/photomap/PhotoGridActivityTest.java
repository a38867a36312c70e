/*
 * Tests PhotoGridActivity and also hosts indexPhotos and await, which the gallery and compass
 * tests import. indexPhotos clears the objects table, writes small JPEGs and indexes them with
 * times an hour apart and positions stepping north, then returns the matching PhotoFolder extra.
 * await idles the main looper in 25 ms steps until a condition holds. The single test switches
 * view modes through menu items, sorts by name both ways, builds a two-photo selection and checks
 * the share intent.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ActionMode;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.database.ObjectDatabase;
import app.filelist.FileListAdapter;
import app.filelist.PhotoFolder;
import app.node.NodeId;
import geo.GeoPoint2;

/**
 * The grid of a folder of three indexed photos: view and sort modes, a selection of two made by a
 * long press and a tap, and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridActivityTest {
    private static final NodeId NODE = new NodeId(new byte[]{4, 2});
    private static final long T = 1686909600000L; // 2023-06-16 10:00 UTC

    private Application app;
    private File dir;
    private ActivityController<PhotoGridActivity> controller;

    /** Indexes JPEGs named as given, an hour apart, in a folder "trip"; returns the folder. */
    static PhotoFolder indexPhotos(final Application app, final File dir, final NodeId node,
            final String... names) throws Exception {
        dir.mkdirs();
        final ObjectDatabase db = ObjectDatabase.getInstance(app);
        try {
            // Deleting every row first leaves a folder of exactly these names, whatever an earlier
            // call left behind.
            db.getWritableDatabase().delete("objects", null, null);
            for (int i = 0; i < names.length; i++) {
                final File file = new File(dir, names[i]);
                // An all-black 40 by 30 image; only a valid JPEG file is needed.
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
                // the third argument is the description's key, the file name
                db.upsertPhotoSafe(node, Uri.fromFile(file).toString(), names[i],
                        new Date(T + i * 3600000L), true, false, new GeoPoint2(48.137 + i * 0.01, 11.575));
            }
        } finally {
            ObjectDatabase.release();
        }
        // The folder URI string ends with a slash, and the count is the number of names.
        return new PhotoFolder(1, Uri.fromFile(dir) + "/", "trip", names.length, 0, null);
    }

    /** Lets the main looper run what background threads post until the condition holds. */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds; the closing assertTrue reports a timeout
        // as a plain assertion failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void index() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Canonical, so that the URIs indexed here match those built for the share check.
        dir = new File(app.getFilesDir(), "trip").getCanonicalFile();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void switchesModesSelectsTwoAndShares() throws Exception {
        // The names are out of alphabetical order, so sorting by name visibly reorders them; b.jpg
        // is indexed first.
        final PhotoFolder folder = indexPhotos(app, dir, NODE, "b.jpg", "a.jpg", "c.jpg");
        controller = Robolectric.buildActivity(PhotoGridActivity.class,
                new Intent(app, PhotoGridActivity.class).putExtra("objectFolder", (Parcelable) folder)).setup();
        final PhotoGridActivity activity = controller.get();
        final RecyclerView grid = activity.findViewById(R.id.recyclerView);
        final FileListAdapter adapter = (FileListAdapter) grid.getAdapter();
        await(() -> adapter.getItemCount() == 3);
        assertEquals("3 objects", activity.getSupportActionBar().getSubtitle());

        // list rows (at least 260 dp each) take fewer columns than tiles, small tiles more
        final int tiles = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        shadowOf(activity).clickMenuItem(R.id.menu_list);
        // Item view type 2 is the list row, and type 3 below is the small tile.
        assertEquals(2, adapter.getItemViewType(0));
        assertTrue(((GridLayoutManager) grid.getLayoutManager()).getSpanCount() < tiles);
        shadowOf(activity).clickMenuItem(R.id.menu_small_tiles);
        assertEquals(3, adapter.getItemViewType(0));
        assertTrue(((GridLayoutManager) grid.getLayoutManager()).getSpanCount() > tiles);

        // sort by name, both ways; the row label shows the sort key
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name_z_a);
        // Sort mode 5 is Z to A, so c.jpg leads; await is used because the rows are read again in
        // the background.
        await(() -> adapter.getSortMode() == 5 && "c.jpg".equals(adapter.getSectionName(0)));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name_a_z);
        await(() -> adapter.getSortMode() == 4 && "a.jpg".equals(adapter.getSectionName(0)));

        // a long press starts the selection with that photo, a tap adds another
        shadowOf(Looper.getMainLooper()).idle();
        // After the A to Z sort, position 0 is a.jpg and position 2 is c.jpg, which the shared
        // URIs confirm.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        final ActionMode mode = activity.getActionMode();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, adapter.getSelectedItems().size());
        assertEquals("2 objects", mode.getSubtitle());

        // Share wraps an ACTION_SEND_MULTIPLE intent in a chooser; its streams are the selection's
        // file URIs in no fixed order, hence the contains checks.
        mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
        final Intent chooser = shadowOf(app).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        final List<Uri> shared = new ArrayList<>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(2, shared.size());
        assertTrue(shared.contains(Uri.fromFile(new File(dir, "a.jpg"))));
        assertTrue(shared.contains(Uri.fromFile(new File(dir, "c.jpg"))));
    }
}
