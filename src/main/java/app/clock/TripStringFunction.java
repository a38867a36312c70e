/*
 * Function that casts its argument to String and parses it with RecordStore.listFromString.
 */
package app.clock;

import java.util.function.Function;

public final class TripStringFunction implements Function {
    @Override
    public final Object apply(Object value) {
        return RecordStore.listFromString((String) value);
    }
}
