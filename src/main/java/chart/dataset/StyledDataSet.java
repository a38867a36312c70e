/*
 * Extends the value data set with highlight, label, circle, line-width and count accessors.
 */
package chart.dataset;

public interface StyledDataSet extends ValueDataSet {

    int getHighlightColor();

    boolean isHighlightEnabled();

    String[] getLabels();

    int getCircleCount();

    float getLineWidth();

    int getValueCount();

    int getMaxVisibleCount();
}
