package chart.highlight;

import axis.AxisHolder.HighlightItemRef;

import data.ChartData;

import renderer.HighlightRenderer;

/**
 * Highlight settings for charts: adds a test of whether a HighlightItemRef is accepted and a
 * factory for its renderer, and narrows getData to ChartData.
 */
public interface ChartHighlightSettings extends HighlightSettings {
	public boolean accepts(HighlightItemRef axisHolder);
	public HighlightRenderer createRenderer(HighlightItemRef axisHolder);
	public ChartData getData();
}
