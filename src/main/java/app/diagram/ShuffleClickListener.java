/*
 * On click, asks the activity to rebuild a random layout from the stored item list, passing on the
 * clicked view.
 */
package app.diagram;

import android.view.View;

import java.util.List;

public final class ShuffleClickListener implements View.OnClickListener {
  public final GeoCollageActivity controller;

  /**
   * This is the list reference passed to the constructor, so later changes to that list are seen
   * at click time.
   */
  public final List items;

  public ShuffleClickListener(GeoCollageActivity controller, List items) {
    this.controller = controller;
    this.items = items;
  }

  @Override
  public final void onClick(View v) {
    GeoCollageActivity.rebuildRandomStatic(this.controller, this.items, v);
  }
}
