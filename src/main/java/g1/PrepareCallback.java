package g1;

import java.io.IOException;

/**
 * Told when the player's data source is set (or could not be).
 */
public interface PrepareCallback {

    void onReady();

    void onError(IOException ex);
}
