/*
 * Tile provider contract extended with attribution text and tile size, so that wrappers such as
 * CachingTileProvider can pass these through.
 */
package app.maps;

import android.text.Spanned;

import com.google.android.gms.maps.model.TileProvider;

public interface TileSource extends TileProvider {
	Spanned getAttribution();
	int getTileWidth();
	int getTileHeight();
}
