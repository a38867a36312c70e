package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Full-text search and the text export of the diary.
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
            return cursor.getCount();
        }
    }

    @Test
    public void searchMatchesPrefixesAndForgetsDeletedDays() {
        assertEquals(1, found("hol"));
        assertEquals(2, found("h"));
        db.deleteDay("2024-05-01");
        assertEquals(0, found("hol"));
    }

    @Test
    public void printEntriesWritesEveryDayInOrder() throws Exception {
        StringWriter out = new StringWriter();
        try (PrintWriter writer = new PrintWriter(out)) {
            db.printEntries(writer);
        }
        String[] lines = out.toString().split("\\R");
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].contains("May 1, 2024"));
        assertEquals("Holiday starts", lines[1]);
        assertTrue(lines[2], lines[2].contains("May 2, 2024"));
        assertEquals("Hiking in the hills", lines[3]);
    }
}
