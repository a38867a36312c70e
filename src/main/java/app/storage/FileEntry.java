package app.storage;

import geo.GeoPoint2;

import java.util.Date;

/**
 * Holds a name, a type and a date. Only the date can change after construction.
 */
public class FileEntry {
    Date lastModified;
    GeoPoint2 type;
    String name;
    public FileEntry(String name, GeoPoint2 type, Date lastModified){
        this.name=name;
        this.type=type;
        this.lastModified=lastModified;
    }
    public Date getLastModified(){
        return lastModified;
    }
    public GeoPoint2 getType(){
        return type;
    }

    public String getName() {
        return name;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
