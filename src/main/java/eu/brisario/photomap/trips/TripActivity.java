/*
 * Shows one trip and lets the user change its texts, its start and end date and time, and its time
 * zone, or delete it. Each edit builds a new Trip, because Trip has no setters, writes it through
 * TripDatabase, stores it in the trip field and redraws every view with showTrip. Text edits and
 * any change to a placeholder go through saveTrip; date and time changes to a stored trip use
 * moveTrip keyed by the old start and end and then read the row back, and zone changes use
 * updateTimezone. Each database use sits between TripDatabase.getInstance and
 * TripDatabase.release, and onCreate sets defaultZone and trip before the first showTrip.
 */
package eu.brisario.photomap.trips;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.TimeZoneDialogFragment;
import app.dialogs.ZoneChosenListener;
import app.trips.DeleteCallback;
import app.trips.DeleteTripDialog;
import app.trips.FromDateClickListener;
import app.trips.FromTimeClickListener;
import app.trips.LongDescrClickListener;
import app.trips.ShortDescrClickListener;
import app.trips.TimezoneClickListener;
import app.trips.TitleClickListener;
import app.trips.ToDateClickListener;
import app.trips.TripCursor;
import app.ui.SettingsPrefs;
import app.ui.TimeZoneFormat;
import ui.theme.Theming;

import eu.brisario.photomap.R;

import time.DateRange;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TripActivity extends AppCompatActivity implements DeleteCallback, ZoneChosenListener {
    /**
     * Non-null only while a text field is being edited; onSaveInstanceState checks it to decide
     * whether to save the edit state.
     */
    private ActionMode actionMode = null;

    /**
     * Zone from the app settings, read in onCreate; resolveTimeZone uses it for trips whose zone
     * id is null, unlike Trip.getTimeZone, which falls back to the device zone.
     */
    private TimeZone defaultZone;

    /**
     * Replaced, never changed in place; its start and end are the key for every database call made
     * for it.
     */
    private Trip trip = null;

    // Entry points for the click listeners of the trip views.
    public static void onToDateClick(TripActivity activity, View view) {
        activity.pickToDate();
    }

    public static void onLongDescrClick(TripActivity activity, View view) {
        activity.editLongDescr(view);
    }

    public static void onFromTimeClick(TripActivity activity, View view) {
        activity.openFromTimePicker(view);
    }

    public static void onShortDescrClick(TripActivity activity, View view) {
        activity.editShortDescr(view);
    }

    public static void onFromDateClick(TripActivity activity, View view) {
        activity.openFromDatePicker(view);
    }

    public static void onTitleClick(TripActivity activity, View view) {
        activity.editTitle(view);
    }

    public static void onTimezoneClick(TripActivity activity, View view) {
        activity.pickTimezone();
    }

    /**
     * Static accessors used by the anonymous picker callbacks and by other classes in the package
     * to read or swap the activity's state.
     */
    static Trip getTrip(TripActivity activity) {
        return activity.trip;
    }

    static void setActionMode(TripActivity activity, ActionMode actionMode) {
        activity.actionMode = actionMode;
    }

    static void setTrip(TripActivity activity, Trip trip) {
        activity.trip = trip;
    }

    static Trip queryTripFor(TripActivity activity, long startMillis, long endMillis) {
        return activity.queryTrip(startMillis, endMillis);
    }

    static void saveTripFor(TripActivity activity, Trip trip) {
        activity.saveTrip(trip);
    }

    static void showTripFor(TripActivity activity, Trip trip) {
        activity.showTrip(trip);
    }

    // Edits one text field of the trip; the field name is kept as the action mode tag.
    private void startEditMode(final String field, final String text) {
        // The callback hides the trip views, shows one EditText holding the given text, and on
        // close writes the text back only if it differs from the trip's value for that field.
        startActionMode(new ActionMode.Callback() {

            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                // The tag holds the field name so onSaveInstanceState can store it and onCreate
                // can reopen the same edit after recreation.
                actionMode.setTag(field);

                findViewById(R.id.scrollView).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.editText)).setText(text);
                findViewById(R.id.editText).setVisibility(View.VISIBLE);
                findViewById(R.id.editText).requestFocus();

                getMenuInflater().inflate(R.menu.activity_day_edit, menu);

                // Reads the trip field, so trip must already be set when edit mode starts.
                actionMode.setTitle(trip.getTitle());

                setActionMode(TripActivity.this, actionMode);

                return true;
            }

            public void onDestroyActionMode(ActionMode actionMode) {

                // The keyboard is hidden while the EditText still has focus, since its window
                // token is needed for that.
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                EditText editText = findViewById(R.id.editText);

                editText.setVisibility(View.GONE);
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);

                String value = editText.getText().toString();
                // For example, field "title" with an unchanged value falls through to the else
                // branch, which only clears actionMode and skips the database write; a field name
                // other than the three also lands there.
                if (field.equals("title") && !value.equals(trip.getTitle())) {
                    ((TextView) findViewById(R.id.title)).setText(value);
                } else if (field.equals("shortDescr") && !value.equals(trip.getShortDescr())) {
                    ((TextView) findViewById(R.id.shortDescr)).setText(value);
                } else if (field.equals("longDescr") && !value.equals(trip.getLongDescr())) {
                    ((TextView) findViewById(R.id.longDescr)).setText(value);
                } else {
                    setActionMode(TripActivity.this, null);
                    return;
                }

                // The six-argument constructor always clears the placeholder flag, so a
                // placeholder becomes a normal trip here and later date edits take the moveTrip
                // path.
                setTrip(TripActivity.this, new Trip(
                    field.equals("title") ? value : trip.getTitle(),
                    field.equals("shortDescr") ? value : trip.getShortDescr(),
                    field.equals("longDescr") ? value : trip.getLongDescr(),
                    trip.getDateRange().getStart(), trip.getDateRange().getEnd(),
                    trip.getTimeZoneId()));
                saveTrip(trip);

                // Cleared last so that a later onSaveInstanceState no longer stores edit state.
                setActionMode(TripActivity.this, null);
            }

            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }
        });
    }

    private TimeZone resolveTimeZone(Trip trip) {
        // Unlike Trip.getTimeZone, a null id falls back to the settings zone, not the device zone.
        return trip.getTimeZoneId() == null ? defaultZone : TimeZone.getTimeZone(trip.getTimeZoneId());
    }

    private void editTitle(View v) {
        // getText returns a CharSequence; the cast needs the view's text to be a String instance.
        startEditMode("title", (String) ((TextView) v).getText());
    }

    private void editShortDescr(View v) {
        startEditMode("shortDescr", (String) ((TextView) v).getText());
    }

    private void editLongDescr(View v) {
        startEditMode("longDescr", (String) ((TextView) v).getText());
    }

    private void openFromDatePicker(View view) {
        pickFromDate();
    }

    private void openFromTimePicker(View view) {
        pickFromTime();
    }

    private void openToDatePicker(View view) {
        pickToDate();
    }

    private void openToTimePicker(View view) {
        pickToTime();
    }

    /**
     * Builds a trip from the first row matching the range, or returns null when there is none; the
     * cursor is closed and the database released before returning.
     */
    private Trip queryTrip(long startMillis, long endMillis) {


        TripDatabase db = TripDatabase.getInstance(this);

        TripCursor rows = db.queryTrip(startMillis, endMillis);

        Trip trip = null;

        if (rows.moveToFirst()) {
            trip = new Trip(
                rows.getTitle(),
                rows.getShortDescription(),
                rows.getLongDescription(),
                rows.getTimeFrom(),
                rows.getTimeTo(),
                rows.getTimezone());
        }

        rows.close();

        TripDatabase.release();

        return trip;
    }

    private void saveTrip(Trip trip) {

        // Uses the application context, while queryTrip passes the activity.
        TripDatabase db = TripDatabase.getInstance(getApplicationContext());

        // Passes the current wall-clock time and false after the texts; the trip's own fields
        // supply everything else.
        db.saveTrip(
            trip.getDateRange().getStart(),
            trip.getDateRange().getEnd(),
            trip.getTimeZoneId(),
            trip.getTitle(),
            trip.getShortDescr(), trip.getLongDescr(), System.currentTimeMillis(), false);

        TripDatabase.release();
    }

    /**
     * Fills every view from the given trip and attaches fresh click listeners; it runs after every
     * change, so the screen always matches the trip field.
     */
    private void showTrip(Trip trip) {

        TripActivity activity = this;
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(trip.getTitle());
        }

        TextView titleTextView = activity.findViewById(R.id.title);
        titleTextView.setText(trip.getTitle());
        titleTextView.setOnClickListener(new TitleClickListener(this));

        TextView shortDescrTextView = activity.findViewById(R.id.shortDescr);
        shortDescrTextView.setText(trip.getShortDescr());
        shortDescrTextView.setOnClickListener(new ShortDescrClickListener(this));

        TextView longDescrTextView = activity.findViewById(R.id.longDescr);
        longDescrTextView.setText(trip.getLongDescr());
        longDescrTextView.setOnClickListener(new LongDescrClickListener(this));

        // One zone serves both formats, so the date and time buttons show the same local instant;
        // for example start 0 with zone Europe/Berlin shows 1 Jan 1970, 01:00.
        TimeZone timeZone = resolveTimeZone(trip);

        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        dateFormat.setTimeZone(timeZone);

        final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        timeFormat.setTimeZone(timeZone);

        Button fromDateButton = activity.findViewById(R.id.fromDate);
        fromDateButton.setText(dateFormat.format(trip.getDateRange().getStart()));
        fromDateButton.setOnClickListener(new FromDateClickListener(this));

        // The same zone name is shown beside both start and end.
        String zoneAbbr = TimeZoneFormat.getName(timeZone);
        ((TextView) activity.findViewById(R.id.fromTimeZone)).setText(zoneAbbr);
        ((TextView) activity.findViewById(R.id.toTimeZone)).setText(zoneAbbr);
        activity.findViewById(R.id.fromTimeZone).setOnClickListener(new TimezoneClickListener(this));
        activity.findViewById(R.id.toTimeZone).setOnClickListener(new TimezoneClickListener(this));


        Button fromTimeButton = activity.findViewById(R.id.fromTime);
        fromTimeButton.setText(timeFormat.format(trip.getDateRange().getStart()));
        fromTimeButton.setOnClickListener(new FromTimeClickListener(this));

        Button toDateButton = activity.findViewById(R.id.toDate);
        toDateButton.setText(dateFormat.format(trip.getDateRange().getEnd()));
        toDateButton.setOnClickListener(new ToDateClickListener(this));

        Button toTimeButton = activity.findViewById(R.id.toTime);
        toTimeButton.setText(timeFormat.format(trip.getDateRange().getEnd()));
        // The end-time button calls openToTimePicker through a lambda rather than a listener
        // class.
        toTimeButton.setOnClickListener(clickedView -> activity.openToTimePicker(clickedView));
    }

    /**
     * Opens the zone dialog; the trip's range is the tag that comes back in onZoneChosen.
     */
    private void pickTimezone() {
        // resolveTimeZone makes the dialog open on the settings zone when the trip has no zone of
        // its own.
        TimeZoneDialogFragment.newInstance(resolveTimeZone(trip), trip.getDateRange())
                .show(getSupportFragmentManager(), "Trip Time Zone");
    }

    /**
     * Stores the chosen zone (null on reset, back to the settings zone) for the trip of the tag.
     */
    @Override
    public void onZoneChosen(String tzid, Serializable tag) {
        // The tag is the DateRange passed in pickTimezone, so the row is addressed by the range
        // the trip had when the dialog opened.
        DateRange range = (DateRange) tag;
        Trip changed = new Trip(trip.getTitle(), trip.getShortDescr(), trip.getLongDescr(),
                range.getStart(), range.getEnd(), tzid);
        // A placeholder has no stored row yet, so it is saved whole; for a stored trip only its
        // zone is updated.
        if (trip.isPlaceholder()) {
            saveTrip(changed);
        } else {
            TripDatabase db = TripDatabase.getInstance(getApplicationContext());
            db.updateTimezone(range.getStart(), range.getEnd(), tzid);
            TripDatabase.release();
        }
        // The new trip is not a placeholder, so later changes update the stored row; showTrip
        // reformats all times in the new zone.
        trip = changed;
        showTrip(trip);
    }

    @Override
    public void onTripDeleted() {
        // Called through DeleteCallback once the trip is deleted; this screen has nothing left to
        // show.
        finish();
    }

    public void pickFromDate() {
        // The calendar uses the displayed zone, so its year, month and day match what the date
        // button shows.
        final Calendar calendar = new GregorianCalendar(resolveTimeZone(trip));
        calendar.setTime(new Date(trip.getDateRange().getStart()));

        new DatePickerDialog(
            this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Picking the date already shown does nothing.
                if (year != calendar.get(Calendar.YEAR)
                        || monthOfYear != calendar.get(Calendar.MONTH)
                        || dayOfMonth != calendar.get(Calendar.DAY_OF_MONTH)) {

                    // Only the date changes; the time of day stays, so a start of 10:30 on 3 May
                    // moved to 1 May becomes 10:30 on 1 May.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // A new start after the end is silently ignored; a start equal to the end is
                    // allowed.
                    if (calendar.getTimeInMillis() > trip.getDateRange().getEnd()) {
                        return;
                    }

                    // A placeholder trip is saved with the new range, a stored one is moved.
                    if (trip.isPlaceholder()) {
                        setTrip(
                                TripActivity.this,
                                new Trip(
                                        getTrip(TripActivity.this).getTitle(),
                                        getTrip(TripActivity.this).getShortDescr(),
                                        getTrip(TripActivity.this).getLongDescr(),
                                        calendar.getTimeInMillis(),
                                        getTrip(TripActivity.this).getDateRange().getEnd(),
                                        getTrip(TripActivity.this).getTimeZoneId()));
                        saveTrip(getTrip(TripActivity.this));
                    } else {
                        TripDatabase db = TripDatabase.getInstance(getApplicationContext());
                        // Moves the row from the old range to the new start with the same end.
                        db.moveTrip(
                                getTrip(TripActivity.this).getDateRange().getStart(),
                                getTrip(TripActivity.this).getDateRange().getEnd(),
                                calendar.getTimeInMillis(),
                                getTrip(TripActivity.this).getDateRange().getEnd());
                        TripDatabase.release();

                        // Reads the moved row back so the trip field holds what the database now
                        // stores.
                        setTrip(TripActivity.this, queryTrip(calendar.getTimeInMillis(), trip.getDateRange().getEnd()));
                    }

                    showTrip(getTrip(TripActivity.this));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void pickFromTime() {
        final Calendar calendar = new GregorianCalendar(resolveTimeZone(trip));
        calendar.setTime(new Date(trip.getDateRange().getStart()));

        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay != calendar.get(Calendar.HOUR_OF_DAY)
                        || minute != calendar.get(Calendar.MINUTE)) {
                    // Seconds and milliseconds are zeroed, so a start of 10:30:45.500 set to 11:00
                    // becomes 11:00:00.000; picking the same hour and minute leaves any seconds as
                    // they are.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // A start later than the end is rejected, as in pickFromDate.
                    if (calendar.getTimeInMillis() > trip.getDateRange().getEnd()) {
                        return;
                    }

                    if (trip.isPlaceholder()) {
                        setTrip(
                                TripActivity.this,
                                new Trip(
                                        getTrip(TripActivity.this).getTitle(),
                                        getTrip(TripActivity.this).getShortDescr(),
                                        getTrip(TripActivity.this).getLongDescr(),
                                        calendar.getTimeInMillis(),
                                        getTrip(TripActivity.this).getDateRange().getEnd(),
                                        getTrip(TripActivity.this).getTimeZoneId()));
                        saveTrip(getTrip(TripActivity.this));
                    } else {
                        TripDatabase db = TripDatabase.getInstance(getApplicationContext());
                        db.moveTrip(
                                getTrip(TripActivity.this).getDateRange().getStart(),
                                getTrip(TripActivity.this).getDateRange().getEnd(),
                                calendar.getTimeInMillis(),
                                getTrip(TripActivity.this).getDateRange().getEnd());
                        TripDatabase.release();

                        // Reads the moved row back under its new range.
                        setTrip(TripActivity.this, queryTrip(calendar.getTimeInMillis(), getTrip(TripActivity.this).getDateRange().getEnd()));
                    }
                    showTrip(getTrip(TripActivity.this));
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            true).show();
    }

    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView; keep this order so anything it sets on
        // the activity is in place before the layout is inflated.
        Theming.applyTheme(this);


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip);

        ActionBar supportActionBar = getSupportActionBar();
        // Unlike showTrip, this assumes the action bar exists.
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // Read before showTrip, which needs it through resolveTimeZone.
        defaultZone = SettingsPrefs.getTimeZone(PreferenceManager.getDefaultSharedPreferences(this));

        if (savedInstanceState == null) {

            // On a fresh start the intent must carry a Trip under "trip"; it is reloaded from the
            // database by its range so the texts shown are the stored ones.
            Trip trip = (Trip) getIntent().getSerializableExtra("trip");

            TripDatabase db = TripDatabase.getInstance(this);

            TripCursor c = db.queryTrip(trip.getDateRange().getStart(), trip.getDateRange().getEnd());
            if (c.moveToFirst()) {
                this.trip = new Trip(
                        c.getTitle(),
                        c.getShortDescription(),
                        c.getLongDescription(),
                        c.getTimeFrom(),
                        c.getTimeTo(),
                        c.getTimezone());
            } else {
                // With no stored row, only a placeholder stays open; finish just schedules
                // closing, so this method still goes on and shows the intent's trip.
                this.trip = trip;
                if (!trip.isPlaceholder()) {
                    finish();
                }
            }

            c.close();
            TripDatabase.release();

        } else {

            // After recreation the trip comes from saved state, not the database, and an edit in
            // progress is restarted with its saved field name and text.
            trip = (Trip) savedInstanceState.getSerializable("trip");

            String actionModeTag = savedInstanceState.getString("actionMode");
            if (actionModeTag != null) {
                startEditMode(actionModeTag, savedInstanceState.getString("editText"));
            }
        }

        showTrip(trip);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_trip, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_delete) {

            // The dialog gets the trip's range, the key of its row.
            DeleteTripDialog.newInstance(trip.getDateRange().getStart(), trip.getDateRange().getEnd()).show(getSupportFragmentManager(), "Delete Trip");
            return true;
        } else {

            return super.onOptionsItemSelected(menuItem);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Saves the edit field name and the unsaved text so onCreate can restart edit mode.
        if (actionMode != null) {
            outState.putString("actionMode", (String) actionMode.getTag());
            outState.putString("editText", ((EditText) findViewById(R.id.editText)).getText().toString());
        }

        // A placeholder is stored as it is, so it stays a placeholder; any other trip is rebuilt
        // with the six-argument constructor. Range and zone id come from the current trip.
        Trip trip = this.trip.isPlaceholder() ? this.trip : new Trip(
            ((TextView) findViewById(R.id.title)).getText().toString(),
            ((TextView) findViewById(R.id.shortDescr)).getText().toString(),
            ((TextView) findViewById(R.id.longDescr)).getText().toString(),
            this.trip.getDateRange().getStart(), this.trip.getDateRange().getEnd(), this.trip.getTimeZoneId()
        );

        // Read back under the same key in onCreate.
        outState.putSerializable("trip", trip);
        super.onSaveInstanceState(outState);
    }

    public void pickToDate() {
        // Same flow as pickFromDate, but for the end: the start is kept and a new end before the
        // start is ignored.
        final Calendar calendar = new GregorianCalendar(resolveTimeZone(trip));
        calendar.setTime(new Date(trip.getDateRange().getEnd()));

        Dialog dialog = new DatePickerDialog(
            this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                if (year != calendar.get(Calendar.YEAR)
                        || monthOfYear != calendar.get(Calendar.MONTH)
                        || dayOfMonth != calendar.get(Calendar.DAY_OF_MONTH)) {

                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // An end equal to the start is allowed.
                    if (getTrip(TripActivity.this).getDateRange().getStart() > calendar.getTimeInMillis()) {
                        return;
                    }

                    if (trip.isPlaceholder()) {
                        setTrip(
                                TripActivity.this,
                                new Trip(
                                        getTrip(TripActivity.this).getTitle(),
                                        getTrip(TripActivity.this).getShortDescr(),
                                        getTrip(TripActivity.this).getLongDescr(),
                                        getTrip(TripActivity.this).getDateRange().getStart(),
                                        calendar.getTimeInMillis(),
                                        getTrip(TripActivity.this).getTimeZoneId()));

                        saveTrip(getTrip(TripActivity.this));
                    } else {
                        TripDatabase db = TripDatabase.getInstance(getApplicationContext());
                        // Moves the row to the same start and the new end.
                        db.moveTrip(
                                getTrip(TripActivity.this).getDateRange().getStart(),
                                getTrip(TripActivity.this).getDateRange().getEnd(),
                                getTrip(TripActivity.this).getDateRange().getStart(),
                                calendar.getTimeInMillis());
                        TripDatabase.release();

                        // Reads the moved row back so the trip field holds what the database now
                        // stores.
                        setTrip(TripActivity.this, queryTrip(getTrip(TripActivity.this).getDateRange().getStart(), calendar.getTimeInMillis()));
                    }

                    showTrip(getTrip(TripActivity.this));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    public void pickToTime() {
        // Same flow as pickFromTime, but for the end, with seconds and milliseconds zeroed and a
        // 24-hour dialog.
        final Calendar calendar = new GregorianCalendar(resolveTimeZone(trip));
        calendar.setTime(new Date(trip.getDateRange().getEnd()));

        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay != calendar.get(Calendar.HOUR_OF_DAY)
                        || minute != calendar.get(Calendar.MINUTE)) {

                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // A new end before the start is ignored.
                    if (getTrip(TripActivity.this).getDateRange().getStart() > calendar.getTimeInMillis()) {
                        return;
                    }

                    if (trip.isPlaceholder()) {
                        setTrip(
                                TripActivity.this,
                                new Trip(
                                        getTrip(TripActivity.this).getTitle(),
                                        getTrip(TripActivity.this).getShortDescr(),
                                        getTrip(TripActivity.this).getLongDescr(),
                                        getTrip(TripActivity.this).getDateRange().getStart(),
                                        calendar.getTimeInMillis(),
                                        getTrip(TripActivity.this).getTimeZoneId()));

                        saveTrip(getTrip(TripActivity.this));
                    } else {
                        TripDatabase db = TripDatabase.getInstance(getApplicationContext());
                        db.moveTrip(
                                getTrip(TripActivity.this).getDateRange().getStart(),
                                getTrip(TripActivity.this).getDateRange().getEnd(),
                                getTrip(TripActivity.this).getDateRange().getStart(),
                                calendar.getTimeInMillis());
                        TripDatabase.release();

                        // Reads the moved row back under the kept start and the new end.
                        setTrip(TripActivity.this, queryTrip(getTrip(TripActivity.this).getDateRange().getStart(), calendar.getTimeInMillis()));
                    }

                    showTrip(getTrip(TripActivity.this));
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            true);

        dialog.show();
    }
}
