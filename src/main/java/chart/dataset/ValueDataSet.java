/*
 * Adds a value text color accessor to the base data set.
 */
package chart.dataset;

public interface ValueDataSet extends BaseDataSet {

    int getValueTextColor();
}
