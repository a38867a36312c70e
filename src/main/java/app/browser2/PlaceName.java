package app.browser2;

/**
 * A country and a place within it (the place may be null).
 */
public final class PlaceName {
    private final String country;
    private final String place;

    public PlaceName(final String country, final String place) {
        this.country = country;
        this.place = place;
    }

    public String getCountry() {
        return country;
    }

    public String getPlace() {
        return place;
    }
}
