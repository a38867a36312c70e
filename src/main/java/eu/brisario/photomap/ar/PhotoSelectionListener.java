/*
 * Callback that receives the list of objects a user selected.
 */
package eu.brisario.photomap.ar;

import java.util.List;

public interface PhotoSelectionListener {

    void onPhotosSelected(List objects);
}
