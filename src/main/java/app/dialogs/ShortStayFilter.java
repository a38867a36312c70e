package app.dialogs;

import app.clock.StayPlace;
import eu.brisario.photomap.PhotoMapActivity;

import java.util.function.Predicate;

/**
 * Accepts a StayPlace that PhotoMapActivity.isShortStay accepts. Any other type throws
 * ClassCastException.
 */
public final class ShortStayFilter implements Predicate{
    @Override
    public final boolean test(final Object object) {
        return PhotoMapActivity.isShortStay((StayPlace) object);
    }
}
