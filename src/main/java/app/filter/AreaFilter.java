package app.filter;

import app.database.cursor.MediaCursor;
import geo.CircleSpec;
import geo.GeoPoint2;

/**
 * Located objects on or inside a circle (the "surroundings" lists, type 18).
 */
public class AreaFilter implements ObjectFilter {

    private final CircleSpec area;

    public AreaFilter(final CircleSpec area) {
        this.area = area;
    }

    @Override
    public boolean matches(final MediaCursor cursor) {
        final GeoPoint2 position = cursor.getLatLng();
        return position != null && area.contains(position);
    }
}
