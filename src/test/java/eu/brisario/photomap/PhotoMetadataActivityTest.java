/*
 * Robolectric test that writes a JPEG with a known original date, opens PhotoMetadataActivity on
 * its file URI and collects every TextView in the detail container. Because the tags are read on
 * another thread, it polls the main looper until both the date row and the file-name title appear,
 * then checks that the tag label is directly followed by its value.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.ObjectDatabaseTest;

/**
 * The metadata screen lists the EXIF tags of a JPEG, read on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoMetadataActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Depth-first walk that collects the text of every TextView under group in child order, so
     * each tag label comes right before its value.
     */
    private static List<String> texts(final ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) group.getChildAt(i)));
            } else if (group.getChildAt(i) instanceof TextView) {
                texts.add(String.valueOf(((TextView) group.getChildAt(i)).getText()));
            }
        }
        return texts;
    }

    @Test
    public void listsExifDate() throws Exception {
        // Writes a small JPEG whose EXIF original date is the string that the test later looks
        // for.
        File jpeg = ObjectDatabaseTest.jpeg(folder.getRoot(), "IMG_1.jpg", 16, 8, "2021:06:15 10:20:30", null, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoMetadataActivity.class)
                .putExtra("uri", Uri.fromFile(jpeg));
        PhotoMetadataActivity activity = Robolectric.buildActivity(PhotoMetadataActivity.class, intent).setup().get();
        ViewGroup container = activity.findViewById(R.id.detailContainer);
        // Waits for up to 100 rounds of 50 ms, about five seconds, until both the tag row and the
        // title are present.
        for (int i = 0; i < 100 && !(texts(container).contains("Date/Time Original")
                && "IMG_1.jpg".contentEquals(activity.getSupportActionBar().getTitle())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> texts = texts(container);
        int row = texts.indexOf("Date/Time Original");
        // The value is the text right after the label; if the check fails, the message prints
        // every collected text.
        assertTrue(texts.toString(), row >= 0 && texts.get(row + 1).equals("2021:06:15 10:20:30"));
        assertTrue(texts.contains("Exif SubIFD"));
        assertTrue("IMG_1.jpg".contentEquals(activity.getSupportActionBar().getTitle()));
    }
}
