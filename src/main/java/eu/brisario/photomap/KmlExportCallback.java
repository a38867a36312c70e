/*
 * Receives the outcome of a KML export. Success and failure both empty the activity's static list
 * of selected positions. A failure also posts a KmlExportCallbackErrorTask to the UI thread, and
 * the static showError shows a long toast with the exception's localized message.
 */
package eu.brisario.photomap;

import android.widget.Toast;

import app.clock.ExportCallback;

class KmlExportCallback implements ExportCallback {
  final PhotoMapActivity activity;

  KmlExportCallback(PhotoMapActivity activity) {
    this.activity = activity;
  }

  public static void showError(KmlExportCallback callback, Exception ex) {
    callback.showErrorToast(ex);
  }

  private void showErrorToast(Exception ex) {
    Toast.makeText(activity, "Cannot export KML file. " + ex.getLocalizedMessage(),
        Toast.LENGTH_LONG).show();
  }

  @Override
  public void onSuccess() {
    PhotoMapActivity.getSelectedPositions().clear();
  }

  @Override
  public void onError(Exception ex)  {
    PhotoMapActivity.getSelectedPositions().clear();
    activity.runOnUiThread(new KmlExportCallbackErrorTask(this, ex));
  }
}
