package eu.brisario.photomap;

import java.util.function.Predicate;

import app.clock.TripGroup;

/**
 * Stateless predicate; every tested object must be a TripGroup.
 */
public final class ItemFilterPredicate implements Predicate {

    @Override
    public final boolean test(Object object) {
        return MainActivity$Items.matchesGroup((TripGroup) object);
    }
}
