/*
 * Predicate over list items that tests each one against a fixed name via MainActivity.matchesName;
 * an element that is not a ListItem throws ClassCastException.
 */
package app.dialogs;

import eu.brisario.photomap.MainActivity;
import items.ListItem;

import java.util.function.Predicate;

public final class NamePredicate implements Predicate {

    // Fields
    public final String name;

    // Constructor
    public NamePredicate(String name) {
        this.name = name;
    }

    // Method
    @Override
    public final boolean test(Object o) {
        return MainActivity.matchesName(name, (ListItem) o);
    }
}
