/*
 * Drives DayActivity for one day as a user would and reads the stored note back after each step.
 * Each step types into the editor and closes it with a back press. The first note is entered
 * straight away; the later ones are entered after the edit menu item reopens the editor. Clearing
 * the text leaves no stored note.
 */
package eu.brisario.photomap.diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import app.diary.DayCursor;
import app.diary.DiaryDatabase;
import eu.brisario.photomap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DayActivity writes, edits and clears a day's note in DiaryDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class DayActivityTest {
    /**
     * Passed as the "day" extra and used as the lookup key in DiaryDatabase.
     */
    private static final String DAY = "2024-05-01";

    /**
     * Returns the text of the first row for DAY, or null when there is none. The database
     * singleton is released in finally, so each read opens it anew even when the query throws.
     */
    private static String storedNote() {
        DiaryDatabase db = DiaryDatabase.getInstance(RuntimeEnvironment.getApplication());
        try (DayCursor cursor = db.findByDay(DAY)) {
            return cursor.moveToFirst() ? cursor.getText() : null;
        } finally {
            DiaryDatabase.release();
        }
    }

    /**
     * Sets the editor text, then dispatches a back key down and up so the activity closes the
     * editor and stores the text.
     */
    private static void type(final DayActivity activity, final String text) {
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void noteIsWrittenEditedAndCleared() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DayActivity.class).putExtra("day", DAY);
        DayActivity activity = Robolectric.buildActivity(DayActivity.class, intent).setup().get();

        // A day without a note opens in the editor.
        type(activity, "Arrived in Lisbon");
        assertEquals("Arrived in Lisbon", storedNote());

        // The edit menu item reopens the editor on the stored note.
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        type(activity, "Arrived in Porto");
        assertEquals("Arrived in Porto", storedNote());

        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        type(activity, "");
        // Saving empty text leaves no row for the day, so the read returns null.
        assertEquals(null, storedNote());
    }
}
