/*
 * Predicate over ListItem objects that defers to MainActivity.Items.matches using the map given at
 * construction. Inputs that are not ListItem throw ClassCastException.
 */
package eu.brisario.photomap;

import java.util.Map;
import java.util.function.Predicate;

import items.ListItem;

public final class LookupPredicate implements Predicate {
    public final Map lookup;

    public LookupPredicate(Map lookup) {
        this.lookup = lookup;
    }

    @Override
    public final boolean test(Object object) {
        return MainActivity.Items.matches(this.lookup, (ListItem) object);
    }
}
