package app.diagram;

import android.view.View;

/**
 * Opens the layout it was built with when its view is clicked.
 */
public final class PathClickListener implements View.OnClickListener {
  public final GeoCollageActivity controller;

  public final Layout path;

  public PathClickListener(GeoCollageActivity controller, Layout path) {
    this.controller = controller;
    this.path = path;
  }

  @Override
  public final void onClick(View v) {
    GeoCollageActivity.openPath(this.controller, this.path, v);
  }
}
