/*
 * Holds one day's summary: photo and geotagged photo counts, a cover location item, its places and
 * a note. The no-argument form gives zero counts and null location and places, for days with only
 * a note or no data.
 */
package app.diary;

import cluster.ClusterItem;

import java.util.List;

class DayData {
    private final ClusterItem location;
    private final List places;
    private final int photoCount;
    private final int geoPhotoCount;
    /**
     * Only mutable field; starts as empty text rather than null.
     */
    private String note = "";

    public DayData() {
        photoCount = 0;
        geoPhotoCount = 0;
        location = null;
        places = null;
    }

    public DayData(int photoCount, int geoPhotoCount, ClusterItem location, List places) {
        this.photoCount = photoCount;
        this.geoPhotoCount = geoPhotoCount;
        this.location = location;
        this.places = places;
    }

    public int getGeoPhotoCount() {
        return geoPhotoCount;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public List getPlaces() {
        return places;
    }

    public ClusterItem getLocation() {
        return location;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
