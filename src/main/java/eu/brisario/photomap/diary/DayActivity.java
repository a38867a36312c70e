/*
 * Shows the diary text for one day, which it looks up in DiaryDatabase using the "day" string from
 * the intent, and lets the user edit that text in an action mode. While the mode is open, an
 * EditText replaces the read-only scroll view. Closing the mode saves the text, or deletes the day
 * if the text is empty, and copies it back into the read-only view. The actionMode field records
 * whether editing is active, and that flag goes into the saved state so a recreated activity
 * reopens the editor.
 */
package eu.brisario.photomap.diary;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.brisario.photomap.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import app.diary.DayCursor;
import app.diary.DiaryDatabase;

import app.ui.SettingsPrefs;

import app.date.DateCodec;

import ui.theme.Theming;

public class DayActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; onSaveInstanceState stores
     * just whether it is set.
     */
    private ActionMode actionMode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_day);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The extra is a day string in DateCodec's storage format. It serves both as the database
        // key and as the input that formatDate turns into the title.
        String dayString = (String) getIntent().getSerializableExtra("day");
        actionBar.setTitle(formatDate(dayString));

        // True only when the activity is being recreated while the editor was open, for example
        // after a rotation.
        boolean savedActionMode = null != savedInstanceState && savedInstanceState.getBoolean("actionMode", false);

        // Without an entry, or with an empty one, the editor opens right away
        boolean startInActionMode = true;

        DayCursor cursor = DiaryDatabase.getInstance(this).findByDay(dayString);
        if (cursor.moveToFirst()) {
            String text = cursor.getText();

            TextView textView = findViewById(R.id.text);
            textView.setText(text);

            EditText editText = findViewById(R.id.editText);
            editText.setText(text);
            // For a stored entry, the editor opens if it was open before recreation or if the text
            // is empty. For example, the text "Walk" with no saved state opens in read-only view.
            // With no row at all, startInActionMode stays true no matter what was saved.
            startInActionMode = savedActionMode || text.isEmpty();
        }
        // The cursor is closed before DiaryDatabase.release(), which pairs with the getInstance
        // call above.
        cursor.close();
        DiaryDatabase.release();

        if (startInActionMode) {
            startEditMode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_day, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_edit) {
            // Execution then falls through to super.onOptionsItemSelected, so this branch returns
            // whatever the superclass returns.
            startEditMode();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The EditText was filled in onCreate, so edits start from the stored text.
     * onDestroyActionMode writes the result back to both the database and the TextView, which
     * keeps the two views in step.
     */
    private void startEditMode() {
        ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.editText).setVisibility(View.VISIBLE);
                findViewById(R.id.editText).requestFocus();

                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.activity_day_edit, menu);
                String dayString = (String) getIntent().getSerializableExtra("day");
                mode.setTitle(formatDate(dayString));

                // Records the open mode so that onSaveInstanceState can report that editing is in
                // progress.
                setActionMode(mode);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Items inflated from activity_day_edit get no handling here; saving happens only
                // when the mode is destroyed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The focused view is cleared and the soft keyboard hidden before the EditText is
                // hidden, so the keyboard does not stay up over the read-only view.
                View view = getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                EditText editText = findViewById(R.id.editText);
                editText.setVisibility(View.GONE);
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);

                String newText = editText.getText().toString();
                String dayString = (String) getIntent().getSerializableExtra("day");
                // Clearing all the text removes the day's row instead of storing an empty entry.
                // onCreate would open the editor for an empty entry anyway.
                if (newText.isEmpty()) {
                    DiaryDatabase.getInstance(getApplicationContext()).deleteDay(dayString);
                } else {
                    // new Date() is the current moment, and its epoch milliseconds are passed to
                    // saveEntry alongside the unchanged dayString key.
                    Date day = new Date();
                    DiaryDatabase.getInstance(getApplicationContext()).saveEntry(dayString, newText, day.getTime(), false);
                }
                DiaryDatabase.release();

                TextView textView = findViewById(R.id.text);
                textView.setText(newText);

                // Clearing the field means a state save after editing no longer asks to reopen the
                // editor.
                setActionMode(null);
            }
        };
        startActionMode(actionModeCallback);
    }

    private void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Parses the storage string and formats it with the device's long date format, using the same
     * time zone from SettingsPrefs for both steps. A day stored as midnight in that zone therefore
     * cannot shift to the previous date. An unparseable string gives an empty title.
     */
    private String formatDate(String dayString) {
        TimeZone timeZone = SettingsPrefs.getTimeZone(PreferenceManager.getDefaultSharedPreferences(this));

        DateFormat format_storage = DateCodec.dayFormat(timeZone);
        Date day = null;
        try {
            day = format_storage.parse(dayString);
        } catch (ParseException e) {
            return "";
        }

        DateFormat format = android.text.format.DateFormat.getLongDateFormat(this);
        format.setTimeZone(timeZone);
        return format.format(day);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("actionMode", null != actionMode);
        super.onSaveInstanceState(outState);
    }
}
