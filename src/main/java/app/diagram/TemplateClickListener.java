/*
 * Relays a click on a template view to GeoCollageActivity.openTemplate, passing the activity and
 * Layout given at construction together with the clicked view.
 */
package app.diagram;

import android.view.View;

public final class TemplateClickListener implements View.OnClickListener {
  public final GeoCollageActivity controller;

  public final Layout template;

  public TemplateClickListener(GeoCollageActivity controller, Layout template) {
    this.controller = controller;
    this.template = template;
  }

  @Override
  public final void onClick(View v) {
    GeoCollageActivity.openTemplate(this.controller, this.template, v);
  }
}
