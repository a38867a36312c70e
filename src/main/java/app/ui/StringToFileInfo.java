/*
 * Function adapter that casts its input to String and converts it with TimeZoneFormat.toFileInfo.
 */
package app.ui;

import java.util.function.Function;

public final class StringToFileInfo implements Function {
    @Override
    public final Object apply(Object value) {
        return TimeZoneFormat.toFileInfo((String) value);
    }
}
