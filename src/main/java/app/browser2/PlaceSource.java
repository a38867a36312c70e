package app.browser2;

/**
 * Maps list positions to place names and back, for the fast-scroll of place and country lists.
 */
public interface PlaceSource {
    PlaceName getSectionRange(int start, int end);
    int findPositionForPath(PlaceName placeName);
}
