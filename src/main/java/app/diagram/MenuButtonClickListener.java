/*
 * Turns a click into a request for the activity's popup menu, passing on the clicked view, which
 * presumably anchors it.
 */
package app.diagram;

import android.view.View;

public final class MenuButtonClickListener implements View.OnClickListener {
  public final GeoCollageActivity controller;

  public MenuButtonClickListener(GeoCollageActivity controller) {
    this.controller = controller;
  }

  @Override
  public final void onClick(View v) {
    GeoCollageActivity.showPopupMenu(this.controller, v);
  }
}
