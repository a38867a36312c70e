/*
 * Keeps an ordered list of Placement items together with scale, the width-to-height ratio that the
 * renderer uses to size the bitmap.
 */
package app.diagram;

import java.util.ArrayList;
import java.util.List;

public class Layout {

    private final List items = new ArrayList();

    final double scale;

    public Layout(double scale) {
        this.scale = scale;
    }

    public void add(Placement r) {
        items.add(r);
    }

    /**
     * Counts the items whose content reports type t, and returns 0 when the list is empty.
     */
    int countType(int t) {
        int c = 0;

        for (Placement i : (List<Placement>) items)
            if (i.getContent().getType() == t)
                c++;
        return c;
    }

    List getItems() {
        return items;
    }

    double getScale() {
        return scale;
    }
}
