/*
 * Saves two diary days, then checks that search matches word prefixes regardless of case and stops
 * matching a day once it is deleted. The shared database instance is released after each test.
 */
package app.diary;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Full-text search of the diary.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryDatabaseTest {
    private DiaryDatabase db;

    @Before
    public void open() {
        db = DiaryDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.saveEntry("2024-05-02", "Hiking in the hills", 1, false);
        db.saveEntry("2024-05-01", "Holiday starts", 1, false);
    }

    @After
    public void release() {
        DiaryDatabase.release();
    }

    private int found(final String query) {
        try (DayCursor cursor = db.search(query)) {
            // Counts matching days; the try block closes the cursor.
            return cursor.getCount();
        }
    }

    @Test
    public void searchMatchesPrefixesAndForgetsDeletedDays() {
        assertEquals(1, found("hol"));
        // "h" starts words in both entries, and the two matching words of the hiking entry still
        // count as one day.
        assertEquals(2, found("h"));
        db.deleteDay("2024-05-01");
        // Deleting the holiday day removes it from search as well as from the stored days.
        assertEquals(0, found("hol"));
    }
}
