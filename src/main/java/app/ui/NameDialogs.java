package app.ui;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.database.ObjectDatabase;
import app.database.cursor.MediaCursor;
import app.dialogs.CountryNameDialog;
import app.dialogs.PlaceNameDialog;

import cluster.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public abstract class NameDialogs {
    /**
     * Shows dialog to set the country name of objects with the specified keys. The dialog is preset with the
     * country name shared by all objects, otherwise with <code>null</code>.
     *
     * @param mediaKeys Keys of objects.
     */
    public static void showSetCountryNameDialog(Context context, FragmentManager fragMan, Collection mediaKeys) {
        final ObjectDatabase db = ObjectDatabase.getInstance(context);
        String country = null;
        boolean first = true;

        // Every key is cast to ClusterItem. Any other element type throws ClassCastException.
        for (Object mediaKey : mediaKeys) {
            final String newCountry;
            final MediaCursor cursor = db.queryObjectByKey((ClusterItem) mediaKey);

            // Keys not found in the database are skipped and do not affect the preset.
            if (cursor.moveToFirst()) {
                // The check uses a flag rather than country == null, because a null country in the
                // first row is still a valid shared value.
                if (first) {
                    first = false;
                    country = cursor.getCountry();
                } else {
                    newCountry = cursor.getCountry();

                    if (!Objects.equals(country, newCountry)) {
                        country = null;
                        // The cursor is closed before break because the close at the end of the
                        // loop is skipped.
                        cursor.close();
                        break;
                    }
                }
            }

            cursor.close();
        }

        // Pairs with getInstance above.
        ObjectDatabase.release();

        // An empty or fully unmatched key set presets null. The keys are copied into an ArrayList
        // for the dialog.
        final DialogFragment dialog = CountryNameDialog.newInstance(new
                ArrayList(mediaKeys), country);

        dialog.show(fragMan, "Set Country Name Dialog");
    }

    /**
     * Shows dialog to set the place name of objects with the specified keys. The dialog is preset with the place
     * name shared by all objects, otherwise with <code>null</code>.
     *
     * @param mediaKeys Keys of objects.
     */
    public static void showSetPlaceNameDialog(Context context, FragmentManager fragMan, Collection mediaKeys) {
        final ObjectDatabase db = ObjectDatabase.getInstance(context);
        String place = null;
        boolean first = true;

        // Same rules as for the country: missing rows are skipped, the first row sets the preset,
        // and any difference clears it to null.
        for (Object mediaKey : mediaKeys) {
            final String newPlace;
            final MediaCursor cursor = db.queryObjectByKey((ClusterItem) mediaKey);

            if (cursor.moveToFirst()) {
                if (first) {
                    first = false;
                    place = cursor.getPlace();
                } else {
                    newPlace = cursor.getPlace();

                    if (!Objects.equals(place, newPlace)) {
                        place = null;
                        cursor.close();
                        break;
                    }
                }
            }

            cursor.close();
        }

        ObjectDatabase.release();

        final DialogFragment dialog = PlaceNameDialog.newInstance(new
                ArrayList(mediaKeys), place);

        dialog.show(fragMan, "Set Place Name Dialog");
    }
}
