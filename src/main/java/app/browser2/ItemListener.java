/*
 * Callback for item taps and long presses; long presses also carry a global flag, a time zone and
 * the view.
 */
package app.browser2;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import items.ListItem;

import java.util.TimeZone;

public interface ItemListener {
    void onItemClick(AppCompatActivity activity, ListItem item);
    void onItemLongClick(AppCompatActivity activity, ListItem item, boolean isGlobal, TimeZone timeZone, View view);
}
