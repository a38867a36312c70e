/*
 * Checks full-text search in TripDatabase. Three trips are saved, a search is made for a word
 * prefix, and the results are checked by count and order. Saving again over the same time range
 * replaces that trip's texts, and the search index must follow each replacement.
 */
package eu.brisario.photomap.trips;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Full-text search of TripDatabase, also after a trip's texts are replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class TripDatabaseTest {
    private TripDatabase db;

    /**
     * Each test gets a database instance, which is released afterwards.
     */
    @Before
    public void open() {
        db = TripDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void release() {
        TripDatabase.release();
    }

    @Test
    public void searchMatchesWordPrefixesInEveryTextAndFollowsEdits() {
        db.saveTrip(1000, 2000, null, "New York", "", "", 1, false);
        db.saveTrip(3000, 4000, "Europe/Paris", "Paris", "", "the newest museum", 1, false);
        db.saveTrip(5000, 6000, null, "Rome", "old town", "", 1, false);

        // "new" matches the title "New York" and the word "newest" in Paris's long description,
        // but nothing in Rome's texts.
        List found = db.searchTrips("new");
        assertEquals(2, found.size());
        assertEquals("New York", ((Trip) found.get(0)).getTitle());
        assertEquals("Europe/Paris", ((Trip) found.get(1)).getTimeZoneId());

        // Same time range with new texts: New York becomes Oslo, so only Paris still matches
        // "new".
        db.saveTrip(1000, 2000, null, "Oslo", "", "", 2, false);
        assertEquals(1, db.searchTrips("new").size());
        assertEquals(1, db.searchTrips("osl").size());

        // an import with a newer name keeps the row and renames it
        db.saveTrip(1000, 2000, null, "Bergen", "", "", 3, true);
        assertEquals(0, db.searchTrips("osl").size());
        assertEquals("Bergen", ((Trip) db.searchTrips("berg").get(0)).getTitle());
    }
}
