package app.storage;

import geo.GeoPoint2;

import java.util.Date;

/**
 * Holds a name, a location and a date. Only the date can change after construction.
 */
public class FileEntry {
    Date lastModified;
    GeoPoint2 location;
    String name;
    public FileEntry(String name, GeoPoint2 location, Date lastModified){
        this.name=name;
        this.location=location;
        this.lastModified=lastModified;
    }
    public Date getLastModified(){
        return lastModified;
    }
    public GeoPoint2 getLocation(){
        return location;
    }

    public String getName() {
        return name;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
