package app.database;

import android.net.Uri;

import java.util.Date;

import geo.GeoPoint2;
import app.node.NodeId;

/**
 * Holder whose fields are package-visible and not final. The constructor stores each argument as
 * given.
 */
public class FolderItem {
  NodeId category;
  Uri uri;
  String name;
  Date modified;
  boolean isHidden;
  boolean isFavorite;
  GeoPoint2 metadata;

  public FolderItem(NodeId category, Uri uri, String name, Date modified, boolean isHidden,
      boolean isFavorite, GeoPoint2 metadata) {
    this.category = category;
    this.uri = uri;
    this.name = name;
    this.modified = modified;
    this.isHidden = isHidden;
    this.isFavorite = isFavorite;
    this.metadata = metadata;
  }
}
