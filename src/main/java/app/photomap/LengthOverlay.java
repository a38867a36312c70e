/*
 * Overlay renderer that can also report a length, which may be null.
 */
package app.photomap;

public interface LengthOverlay extends OverlayRenderer {
	public Double getLength();
}
