package app.browser2;

import android.view.View;

import androidx.appcompat.app.d_2;

import items.ListItem;

import java.util.TimeZone;

/**
 * Row callbacks; FileListAdapter always passes isGlobal as true.
 */
public interface ItemListener {
    void onItemClick(d_2 activity, ListItem item);
    void onItemLongClick(d_2 activity, ListItem item, boolean isGlobal, TimeZone timeZone, View view);
}
