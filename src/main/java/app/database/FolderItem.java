/*
 * Holds one item's node ID, content URI, name, modification date, hidden and favorite flags and
 * location. All fields are package-visible and are set together in the constructor.
 */
package app.database;

import android.net.Uri;

import java.util.Date;

import geo.GeoPoint2;
import app.node.NodeId;

public class FolderItem {
  NodeId nodeId;
  Uri uri;
  String name;
  Date modified;
  boolean isHidden;
  boolean isFavorite;
  GeoPoint2 location;

  public FolderItem(NodeId nodeId, Uri uri, String name, Date modified, boolean isHidden,
      boolean isFavorite, GeoPoint2 location) {
    this.nodeId = nodeId;
    this.uri = uri;
    this.name = name;
    this.modified = modified;
    this.isHidden = isHidden;
    this.isFavorite = isFavorite;
    this.location = location;
  }
}
