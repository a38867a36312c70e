/*
 * Builds each tile URL by substituting zoom, x and y into a template, and keeps the attribution
 * and tile size for callers.
 */
package app.maps;

import android.text.Spanned;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlTileSource extends UrlTileProvider implements TileSource {
	private final int tileWidth;
	private final int tileHeight;
	private final String urlTemplate;
	private final Spanned attribution;

	public UrlTileSource(int tileWidth, int tileHeight, String urlTemplate, Spanned attribution) {
		super(tileWidth, tileHeight);
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.urlTemplate = urlTemplate;
		this.attribution = attribution;
	}

	@Override
	public Spanned getAttribution() {
		return attribution;
	}

	@Override
	public int getTileWidth() {
		return tileWidth;
	}

	@Override
	public int getTileHeight() {
		return tileHeight;
	}

	@Override
	public URL getTileUrl(int x, int y, int z) {
		try {
			// Replaces every occurrence, in the order z, x, y: ".../{z}/{x}/{y}.png" with x=3,
			// y=5, z=4 gives ".../4/3/5.png".
			return new URL(urlTemplate.replace("{z}", Integer.toString(z)).replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y)));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
