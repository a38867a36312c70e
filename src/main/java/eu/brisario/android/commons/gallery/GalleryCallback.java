/*
 * Callback interface with two notifications: a content update and a size change, height first.
 */
package eu.brisario.android.commons.gallery;

public interface GalleryCallback {

    void onUpdate();

    void onSizeChanged(int height, int width);
}
