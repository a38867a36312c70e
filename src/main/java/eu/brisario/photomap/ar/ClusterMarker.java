package eu.brisario.photomap.ar;

import android.graphics.Bitmap;

// Encapsulate position and image/images of the marker.
class ClusterMarker {

    /**
     * The icon and label bitmaps are prebuilt by ClusterLayer; cluster gives their screen
     * position.
     */
    final Bitmap icon;
    final Cluster cluster;
    final Bitmap label;

    ClusterMarker(Bitmap icon, Cluster cluster, Bitmap label) {
        this.icon = icon;
        this.cluster = cluster;
        this.label = label;
    }
}
