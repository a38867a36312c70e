/*
 * Defers the owner's applyMapAsyncFor step as a Runnable, holding only the owner captured at
 * construction.
 */
package app.diagram;

public final class ClearRunnable implements Runnable {
  public final GeoCollageActivity.MapAreaInitializer owner;

  public ClearRunnable(GeoCollageActivity.MapAreaInitializer owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    GeoCollageActivity.MapAreaInitializer.applyMapAsyncFor(this.owner);
  }
}
