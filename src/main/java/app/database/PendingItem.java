package app.database;

import cluster.ClusterItem;

import java.util.Date;

/**
 * An item with its date. The folder field holds the item, and date must be non-null for sorting.
 */
class PendingItem {
  final ClusterItem folder;
  final Date date;
  final boolean located;

  PendingItem(ClusterItem item, Date date, boolean located) {
    this.folder = item;
    this.date = date;
    this.located = located;
  }
}
