/*
 * Stand-in for the Google Maps SDK's UrlTileProvider (play-services-maps): the real SDK needs
 * Google Play services at run time, which cannot run here.
 */
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Tile provider that reads each tile's bytes from the URL the subclass gives for it.
 */
public abstract class UrlTileProvider implements TileProvider {
	private final int width;
	private final int height;

	public UrlTileProvider(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public abstract URL getTileUrl(int x, int y, int zoom);

	/** The tile read from its URL, or null when there is no URL or it cannot be read. */
	@Override
	public final Tile getTile(final int x, final int y, final int zoom) {
		final URL url = getTileUrl(x, y, zoom);
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return new Tile(width, height, out.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}
}
