/*
 * Wraps another TileSource with an on-disk cache: getTile asks the wrapped source only when the
 * cached entry for a tile is expired, stores each fresh tile, and otherwise (or when the source
 * returns no tile) reads the stored bytes back. Attribution and tile size pass straight through to
 * the wrapped source. Every DiskCache call runs inside synchronized(cache), so the cache object
 * itself is the lock shared by getTile and clearCache.
 */
package app.maps;

import android.text.Spanned;

import com.google.android.gms.maps.model.Tile;

import storage.DiskCache;
import streams.StreamBytes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CachingTileProvider implements TileSource {
	private final TileSource source;
	private final DiskCache cache;
	private final long maxAgeMillis;
	
	public CachingTileProvider(TileSource source, File cacheRoot, int cacheVersion, long cacheMaximumSize, long maxAge) throws IOException {
		this.source = source;
		maxAgeMillis = maxAge;
		cache = new DiskCache(cacheRoot, cacheVersion, cacheMaximumSize);
	}

	@Override
	public Spanned getAttribution() {
		return source.getAttribution();
	}

	@Override
	public int getTileWidth() {
		return source.getTileWidth();
	}

	@Override
	public int getTileHeight() {
		return source.getTileHeight();
	}
	
	public void clearCache() {
		synchronized(cache) {
			cache.clear();
		}
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		// Fixed-width, zero-padded fields: x=5, y=12, zoom=3 gives "000000050000001203".
		String key = String.format("%08d%08d%02d", x, y, zoom);
		boolean fetch;
		synchronized(cache) {
			fetch = cache.isExpired(key, maxAgeMillis);
		}
		if (fetch) {
			Tile tile = source.getTile(x, y, zoom);
			// A null tile from the source falls through to the cached copy below, even though that
			// copy is expired.
			if (tile != null) {
				// A failed store only prints the trace; the fresh tile is still returned.
				try {
					synchronized(cache) {
						cache.put(key, tile.data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return tile;
			}
		}
		
		// Fall back to the cached copy when no fresh tile was fetched
		synchronized (cache) {
			if (cache.containsKey(key)) {
				InputStream in = null;
				try {
					 in = cache.openStream(key);
				} catch (FileNotFoundException e) {}
				// A failed openStream leaves in null, and a read error leaves bytes null; either
				// way the method ends with null, and an opened stream is closed in both cases.
				if (in != null) {
					byte[] bytes = null;
					try {
						bytes = StreamBytes.readBytes(in);
					} catch (IOException exc) {
					} finally {
						try {
							in.close();
						} catch (IOException e) {}
					}
					if (bytes != null) {
						return new Tile(source.getTileWidth(), source.getTileHeight(), bytes);
					}
				}
				
			}
		}
		return null;
	}}
