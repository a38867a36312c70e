package eu.brisario.photomap;

import java.util.function.Predicate;

import app.clock.StayPlace;

/**
 * Stateless predicate; every tested object must be a StayPlace.
 */
public final class ItemFilterPredicate implements Predicate {

    @Override
    public final boolean test(Object object) {
        return MainActivity$Items.matchesGroup((StayPlace) object);
    }
}
