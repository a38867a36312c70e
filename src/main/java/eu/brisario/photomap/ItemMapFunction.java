/*
 * Adapts MainActivity$Items.toListItem to a raw Function. Each input must be a CalendarDay, or the
 * cast throws.
 */
package eu.brisario.photomap;

import app.database.CalendarDay;

import java.util.function.Function;

public final class ItemMapFunction implements Function {

    @Override
    public final Object apply(Object object) {
        return MainActivity$Items.toListItem((CalendarDay) object);
    }
}
