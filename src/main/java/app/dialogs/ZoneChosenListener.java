/*
 * Host callback for the time zone dialog; a null tzid means reset.
 */
package app.dialogs;

import java.io.Serializable;

public interface ZoneChosenListener {

    void onZoneChosen(String tzid, Serializable tag);
}
