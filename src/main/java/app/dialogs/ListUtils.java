/*
 * Copies an array into a new list and wraps it read-only; a null element throws
 * NullPointerException, and so does a null array.
 */
package app.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ListUtils {

    // Static method
    public static List toUnmodifiableList(Object[] sourceArray) {
        ArrayList arrayList = new ArrayList(sourceArray.length);
        for (Object item : sourceArray) {
            Objects.requireNonNull(item);
            arrayList.add(item);
        }
        return Collections.unmodifiableList(arrayList);
    }
}
