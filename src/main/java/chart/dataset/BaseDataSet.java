/*
 * Declares what a chart data set exposes: value bounds and range, entry lookup by index, x value,
 * x and y, or pixel position, and styling such as colors, dash effect, fill, typeface, formatters
 * and visibility flags. It also has setters for offsets and the float formatter.
 */
package chart.dataset;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import java.util.List;

import components.AxisHolder;
import components.LegendHolder;
import data.EntryHolder;
import data.EntrySet;
import format.FloatFormatter;
import formatting.ValueFormatterHolder;
import styles.ColorHolder;

public interface BaseDataSet {

    float getYMin();

    FloatFormatter getFillFormatter();

    /**
     * Both value lists are returned as raw, untyped Lists.
     */
    List getValues();

    void setOffsets(float offsetLeft, float offsetTop);

    float getLineDashLength();

    AxisHolder.HighlightItemRef getAxisDependency();

    float getXMin();

    List getEntries();

    void setFormatter(FloatFormatter formatter);

    DashPathEffect getDashPathEffect();

    /**
     * Pixel lookup also receives a highlight holder alongside the coordinates.
     */
    EntryHolder getEntryForPixels(float x,
                                  float y, EntrySet.HighlightHolder highlightHolder);

    float getYMax();

    List getEntriesForX(float x);

    LegendHolder.Form getIconsOffset();

    int getColorIndex(int index);

    EntryHolder getEntryForXY(float x, float y);

    float getYRange();

    int getCircleColorCount();

    boolean isVisibleCircle();

    EntryHolder getEntryForIndex(int index);

    Typeface getTypeface();

    ColorHolder getValueFormatterStyle();

    boolean isDrawValuesEnabled();

    float getLineDashPhase();

    String getLabel();

    int getEntryIndex(EntryHolder formattedValueData);

    boolean isDashedLine();

    int getFillColor();

    boolean isVisible();

    int getColorAt(int index);

    float getXMax();

    boolean isHighlightVisible();

    ValueFormatterHolder getValueFormatter();

    ColorHolder getEntryLabelFormatter(int index);
}
