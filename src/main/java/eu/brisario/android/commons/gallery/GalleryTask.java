/*
 * Callable wrapper that captures a view and a slot position, so the load can be queued on an
 * executor and its result read from call().
 */
package eu.brisario.android.commons.gallery;

import java.util.concurrent.Callable;

/**
 * Delays GalleryView.loadSlot for one fixed position until call() runs.
 */
public final class GalleryTask implements Callable {

  public final GalleryView view;
  public final int position;

  public GalleryTask(GalleryView view, int position) {
    this.view = view;
    this.position = position;
  }

  @Override
  public final Object call() {
    return GalleryView.loadSlot(this.view, this.position);
  }
}
