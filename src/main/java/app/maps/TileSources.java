/*
 * Holds fixed URL tile sources with their attribution markup, plus a process-wide registry from
 * name to CachingTileProvider. registerCache and getCache share one static HashMap with no
 * locking. Registering a name again replaces the earlier entry, and an unknown name yields null.
 */
package app.maps;

import android.text.Html;

import java.util.HashMap;
import java.util.Map;

/**
 * The raw Map type causes the unchecked warnings; getCache casts back, and registerCache only
 * accepts CachingTileProvider values.
 */
@SuppressWarnings("unchecked")
public abstract class TileSources {
	
	public static final UrlTileSource OSM_STANDARD = new UrlTileSource(256, 256, "http://a.tile.openstreetmap.org/{z}/{x}/{y}.png", 
			Html.fromHtml("© OpenStreetMap, <a href=\"http://www.openstreetmap.org/copyright\">ODbL</a>"));
	/**
	 * CachingTileProvider reads this 768-pixel size back when it rebuilds tiles from the cache.
	 */
	public static final UrlTileSource OSM_LARGE_TILES = new UrlTileSource(768, 768, "http://tiles.example/osm_tiles/{z}/{x}/{y}.png", 
			Html.fromHtml("© OpenStreetMap, <a href=\"http://www.openstreetmap.org/copyright\">ODbL</a>"));
	public static final UrlTileSource STAMEN_WATERCOLOR = new UrlTileSource(256, 256, "http://tile.stamen.com/watercolor/{z}/{x}/{y}.jpg", 
			Html.fromHtml("Maps © <a href=\"http://stamen.com\">Stamen Design</a>, <a href=\"http://creativecommons.org/licenses/by/3.0\">CC BY</a><br>" +
						  "Data © OpenStreetMap, <a href=\"http://creativecommons.org/licenses/by-sa/3.0\">CC BY-SA</a>"));
	
	private static final Map registry = new HashMap();
	
	public static void registerCache(String name, CachingTileProvider cache) {
		registry.put(name, cache);
	}
	
	public static CachingTileProvider getCache(String name) {
		return (CachingTileProvider) registry.get(name);
	}
}
