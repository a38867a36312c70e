package app.database;

import cluster.ClusterItem;

import java.util.Date;

/**
 * An item with its date, which must be non-null for sorting.
 */
class PendingItem {
  final ClusterItem item;
  final Date date;
  final boolean located;

  PendingItem(ClusterItem item, Date date, boolean located) {
    this.item = item;
    this.date = date;
    this.located = located;
  }
}
