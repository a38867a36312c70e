package chart.highlight;

import data.HighlightData;

/**
 * Limits on highlighting, a maximum distance and a maximum visible count, together with the data
 * to highlight.
 */
public interface HighlightSettings {
	public float getMaxHighlightDistance();
	public int getMaxVisibleCount();
	public HighlightData getData();
}
