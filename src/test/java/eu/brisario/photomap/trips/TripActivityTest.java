/*
 * Checks TripActivity's edits by reading the trip back from TripDatabase after each one. Before
 * each test a trip covering START to END in UTC is saved, and the activity is opened on a matching
 * Trip extra. The tests edit the title, move the end time and delete the trip, choose a time zone,
 * and choose a zone for an unsaved trip after the activity is recreated. Rows are looked up by
 * their time range, so moving a time changes which range finds the trip.
 */
package eu.brisario.photomap.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import app.dialogs.TimeZoneDialogFragment;
import app.trips.TripCursor;
import eu.brisario.photomap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * TripActivity's edits, each checked in TripDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {
    // 2024-05-01 08:00 to 2024-05-03 18:00 UTC
    private static final long START = 1714550400000L;
    /**
     * 18:00 UTC, on the same day as the picker time set below.
     */
    private static final long END = 1714759200000L;

    private TripActivity activity;

    @Before
    public void startWithStoredTrip() {
        // The database is released right after saving so that the activity opens its own instance.
        TripDatabase.getInstance(RuntimeEnvironment.getApplication())
                .saveTrip(START, END, "UTC", "Lisbon", "short", "long", 1, false);
        TripDatabase.release();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class)
                .putExtra("trip", new Trip("Lisbon", "short", "long", START, END, "UTC"));
        activity = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
    }

    /**
     * Returns the first trip stored for this range rebuilt as a Trip, or null when there is none.
     * The database is released in finally.
     */
    private Trip stored(final long from, final long to) {
        TripDatabase db = TripDatabase.getInstance(activity);
        try (TripCursor c = db.queryTrip(from, to)) {
            return c.moveToFirst() ? new Trip(c.getTitle(), c.getShortDescription(),
                    c.getLongDescription(), c.getTimeFrom(), c.getTimeTo(), c.getTimezone()) : null;
        } finally {
            TripDatabase.release();
        }
    }

    @Test
    public void editedTitleIsSavedWhenTheEditorCloses() {
        // Clicking the title opens the text editor; the back press down and up closes it and
        // saves.
        activity.findViewById(R.id.title).performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("Porto");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals("Porto", stored(START, END).getTitle());
        // Only the title changed; the long description is still the stored one.
        assertEquals("long", stored(START, END).getLongDescr());
    }

    @Test
    public void movedEndIsStoredAndTheMovedTripIsDeleted() {
        // Clicking the end time opens a TimePickerDialog.
        activity.findViewById(R.id.toTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 20:30 is 2.5 hours after the 18:00 end.
        picker.updateTime(20, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 150 minutes times 60 000 ms is the new end.
        long newEnd = END + 150 * 60000L;
        assertEquals("Lisbon", stored(START, newEnd).getTitle());
        // No trip is found under the old range, so the row was moved rather than copied.
        assertEquals(null, stored(START, END));

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // The main looper is run so the confirmation dialog appears before its positive button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After confirming, no trip is found under the moved range.
        assertEquals(null, stored(START, newEnd));
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the zone dialog from the label, then finds the list position of the zone by scanning
     * the adapter's items in order and clicks it.
     */
    private void chooseZone(final String zone) {
        activity.findViewById(R.id.toTimeZone).performClick();
        // Runs pending work so the dialog fragment is added and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        TimeZoneDialogFragment fragment = (TimeZoneDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("Trip Time Zone");
        ListView zones = fragment.getDialog().findViewById(R.id.timeZones);
        int position = 0;
        while (!zone.equals(zones.getAdapter().getItem(position))) {
            position++;
        }
        zones.performItemClick(null, position, position);
    }

    @Test
    public void zoneChosenFromTheLabelIsStored() {
        chooseZone("Asia/Tokyo");

        assertEquals("Asia/Tokyo", stored(START, END).getTimeZoneId());
        // Choosing a zone stores it without closing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void placeholderChosenZoneIsStoredAfterRotation() {
        // One week after END.
        long later = END + 7 * 24 * 3600000L;
        // This trip has only a time range and a zone and no texts, and it is not saved in setUp.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class)
                .putExtra("trip", new Trip(END, later, "UTC"));
        ActivityController<TripActivity> controller = Robolectric.buildActivity(TripActivity.class, intent).setup();
        // recreate puts the activity through a configuration change, such as a rotation, before
        // the zone is chosen.
        activity = controller.recreate().get();
        chooseZone("Asia/Tokyo");

        // A row now exists for the new range, carrying the zone that was chosen.
        Trip saved = stored(END, later);
        assertNotNull(saved);
        assertEquals("Asia/Tokyo", saved.getTimeZoneId());
    }
}
