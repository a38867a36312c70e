/*
 * Orders ListItems case-insensitively by name or by filter string, and uses item type only to
 * break ties or separate kinds.
 */
package app.filelist;

import java.util.Comparator;

import items.ListItem;

public class ItemComparator implements Comparator{
    final boolean byName;

    public ItemComparator(boolean byName){
        this.byName = byName;
    }

    // items of type 19 sort before the others
    public int compareItems(ListItem item0, ListItem item1) {

        if (byName) {
            // If the types differ, the result is -1 only when item0 alone is type 19, and 1 in
            // every other case.
            if(item0.getType() == item1.getType())return item0.getName().compareToIgnoreCase(item1.getName());
            if(item0.getType() == 19 &&
                    item1.getType() != 19 ) return -1;
            return 1;
        }

        // This assumes getFilter returns a String; any other type throws ClassCastException.
        int result = ((String)item0.getFilter()).compareTo((String)item1.getFilter());
        if(result == 0){
            if(item0.getType() == item1.getType())return 0;
            if(item0.getType() == 19 )
                return -1;

            return 1;
        }
        return result;

    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((ListItem) o1, (ListItem) o2);
    }
}
