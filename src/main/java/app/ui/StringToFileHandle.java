/*
 * Function adapter that casts its input to String and converts it with
 * TimeZoneFormat.toFileHandle.
 */
package app.ui;

import java.util.function.Function;

public final class StringToFileHandle implements Function {
    @Override
    public final Object apply(Object value) {
        return TimeZoneFormat.toFileHandle((String) value);
    }
}
