/*
 * Shows the current time zone above a list of zone IDs to pick from, with up to five recent picks
 * first, and reports the choice to the host activity. newInstance stores the current zone and an
 * opaque tag in the arguments. onCreateDialog reads the recent IDs from the default shared
 * preferences, puts them ahead of every available ID and highlights them. Picking a row moves that
 * zone to the front of the recent list, saves the list, reports the ID with the tag and dismisses;
 * Reset reports null with the tag. All reports go through notifyCallback.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.TimeZoneFormat;
import eu.brisario.photomap.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Dialog that allows choosing a time zone; the recently chosen ones are listed first
 */
public class TimeZoneDialogFragment extends DialogFragment {

    /**
     * Static bridge that lets ResetClickListener reach the private notifyReset.
     */
    public static void onResetClick(TimeZoneDialogFragment TimeZoneDialogFragment, Serializable serializable, DialogInterface dialogInterface, int i) {
        TimeZoneDialogFragment.notifyReset(serializable, dialogInterface, i);
    }

    /**
     * Reports a picked zone ID together with the caller's tag.
     */
    static void notifyZoneSelected(TimeZoneDialogFragment TimeZoneDialogFragment, String str, Serializable serializable) {
        TimeZoneDialogFragment.notifyCallback(str, serializable);
    }

    /**
     * Reset is reported as a null zone ID with the same tag.
     */
    private void notifyReset(Serializable serializable, DialogInterface dialogInterface, int i) {
        notifyCallback(null, serializable);
    }

    /**
     * The tag comes back unchanged with every result, so one host can tell apart several dialogs
     * it opened.
     */
    public static TimeZoneDialogFragment newInstance(TimeZone timeZone, Serializable tag) {
        TimeZoneDialogFragment TimeZoneDialogFragment = new TimeZoneDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("timeZone", timeZone);
        bundle.putSerializable("tag", tag);
        TimeZoneDialogFragment.setArguments(bundle);
        return TimeZoneDialogFragment;
    }

    /**
     * If the hosting activity is not a ZoneChosenListener, the choice is dropped without error.
     */
    private void notifyCallback(String timeZone, Serializable serializable) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ZoneChosenListener) {
            ((ZoneChosenListener) activity).onZoneChosen(timeZone, serializable);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_time_zone, null);
        // The timeZone argument must be set, as newInstance does, or getID below throws
        // NullPointerException.
        TimeZone zone = (TimeZone) getArguments().getSerializable("timeZone");
        Serializable serializable = getArguments().getSerializable("tag");
        ((TextView) v.findViewById(R.id.currentTimeZoneID)).setText(zone.getID());
        ((TextView) v.findViewById(R.id.group_timezone)).setText(TimeZoneFormat.getGroup(zone));
        ((TextView) v.findViewById(R.id.currentTimeZoneDisplayName)).setText(TimeZoneFormat.getDisplayName(zone));
        ListView timeZoneList = (ListView) v.findViewById(R.id.timeZones);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Missing keys return null and are skipped, so the recent list keeps slot order without
        // gaps.
        String tz1 = prefs.getString("selectedTimeZone1", null);
        String tz2 = prefs.getString("selectedTimeZone2", null);
        String tz3 = prefs.getString("selectedTimeZone3", null);
        String tz4 = prefs.getString("selectedTimeZone4", null);
        String tz5 = prefs.getString("selectedTimeZone5", null);
        final List timeZoneIDs = new ArrayList<>();
        if (tz1 != null) {
            timeZoneIDs.add(tz1);
        }
        if (tz2 != null) {
            timeZoneIDs.add(tz2);
        }
        if (tz3 != null) {
            timeZoneIDs.add(tz3);
        }
        if (tz4 != null) {
            timeZoneIDs.add(tz4);
        }
        if (tz5 != null) {
            timeZoneIDs.add(tz5);
        }
        // The adapter gets a copy, so later changes to timeZoneIDs in the click handler do not
        // alter the shown rows; recent IDs appear twice, once on top and once in the full list.
        List allTimeZoneIds = new ArrayList(timeZoneIDs);
        allTimeZoneIds.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.time_zone_item, allTimeZoneIds) {

            // Default text colors, used for the time zones that were not chosen recently
            ColorStateList textColors;

            @Override
            public View getView(int position, View listItem, ViewGroup listItemParent) {
                String timeZoneID = (String) getItem(position);
                // Default text colors are captured only when a row is freshly inflated, before any
                // recoloring, so recycled rows can be restored to them.
                if (listItem == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    listItem = inflater.inflate(R.layout.time_zone_item, null);
                    textColors = ((TextView) listItem.findViewById(R.id.timeZoneID)).getTextColors();
                }
                TextView timeZoneIDText = listItem.findViewById(R.id.timeZoneID);
                TextView timeZoneGroupText = listItem.findViewById(R.id.group_timezone);
                TextView timeZoneDisplayNameText = listItem.findViewById(R.id.timeZoneDisplayName);
                timeZoneIDText.setText(timeZoneID);
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneID);
                timeZoneGroupText.setText(TimeZoneFormat.getGroup(timeZone));
                timeZoneDisplayNameText.setText(TimeZoneFormat.getDisplayName(timeZone));
                // Positions below the recent count are the recent entries: with three recents,
                // rows 0 to 2 get the highlight and row 3 onward the default look.
                if (position < timeZoneIDs.size()) {
                    listItem.setBackgroundColor(0x88000000);
                    timeZoneIDText.setTextColor(-1);
                    timeZoneDisplayNameText.setTextColor(-1);
                } else {
                    // A recycled row may still carry the highlight, so the background and text
                    // colors are reset explicitly.
                    listItem.setBackgroundColor(0);
                    timeZoneIDText.setTextColor(textColors);
                    timeZoneDisplayNameText.setTextColor(textColors);
                }
                return listItem;
            }
        };
        timeZoneList.setAdapter(adapter);
        timeZoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                String timeZoneID = (String) adapter.getItem(i);
                // Move-to-front update: with recents A,B,C,D,E, picking C gives C,A,B,D,E; picking
                // a new zone F gives F,A,B,C,D,E, and only the first five are saved, dropping E.
                timeZoneIDs.remove(timeZoneID);
                timeZoneIDs.add(0, timeZoneID);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // All five keys are rewritten each time; a slot with no ID is written as null,
                // which SharedPreferences treats as removing that key.
                prefs.edit()
                        .putString("selectedTimeZone1", timeZoneIDs.size() > 0 ? (String) timeZoneIDs.get(0) : null)
                        .putString("selectedTimeZone2", timeZoneIDs.size() > 1 ? (String) timeZoneIDs.get(1) : null)
                        .putString("selectedTimeZone3", timeZoneIDs.size() > 2 ? (String) timeZoneIDs.get(2) : null)
                        .putString("selectedTimeZone4", timeZoneIDs.size() > 3 ? (String) timeZoneIDs.get(3) : null)
                        .putString("selectedTimeZone5", timeZoneIDs.size() > 4 ? (String) timeZoneIDs.get(4) : null)
                        .apply();
                // The host gets the picked ID with the tag before the dialog is closed.
                TimeZoneDialogFragment.notifyZoneSelected(TimeZoneDialogFragment.this, timeZoneID, serializable);
                dismiss();
            }
        });
        // There is no positive button: a pick is made by tapping a row, Reset reports null, and
        // Cancel closes without reporting.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNeutralButton(R.string.title_reset, new ResetClickListener(this, serializable))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return dialog;
    }
}
