/*
 * Builds the fixed catalogue of collage grids: each Layout gets a ratio and a set of Placements,
 * one fresh PhotoCell each, whose four numbers add up as left, top, width and height in fractions
 * of the sheet. Horizontal gaps are extra, and vertical gaps are extra scaled by the ratio. The
 * per-count builders are private, and buildAllLayouts calls each of them for five ratios. Nothing
 * checks that sizes stay positive: with ratio 1.5 and extra 1/6, the four-gap height 1-e2*4 is
 * already 0.
 */
package app.diagram;

import java.util.ArrayList;
import java.util.List;

public abstract class GridLayoutFactory {
  /**
   * Produces one Layout with a single cell inset by extra on the sides and ratio*extra on top and
   * bottom; for example, ratio 1 and extra 0.05 give a 0.9 by 0.9 cell at (0.05, 0.05).
   */
  private static List makeOneCellLayout(double ratio, double extra) {
    List a = new ArrayList();
    double extra2 = ratio* extra;
    Layout l = new Layout(ratio );
    Placement p = new Placement(new PhotoCell(), extra, extra2, 1- extra*2, 1-extra2*2);
    l.add(p);
    a.add(l);
    return a;
  }

  /**
   * Returns four two-cell layouts in order: stacked halves, side-by-side halves, stacked
   * two-thirds over one-third, and side by side two-thirds and one-third.
   */
  private static List makeTwoCellLayouts(double ratio, double extra) {
    List a = new ArrayList();

    double e2 = ratio * extra;

    Layout l = new Layout(ratio);
    double e3 = extra*2;
    // Three vertical gaps share the height; with e2 0.05, m3 is 0.85, each cell is 0.425 tall, and
    // the second starts at 0.525 and ends at 0.95.
    double m3 = 1-e2*3;
    l.add(new Placement(new PhotoCell(), extra, e2, 1-e3,m3/2));
    l.add(new Placement(new PhotoCell(), extra, e2*2+m3/2, 1-e3,m3/2));
    a.add(l);

    l = new Layout(ratio);
    // m3 and e3 are reused here with new meanings, now for the horizontal split, so their earlier
    // values must not be relied on below this point.
    m3 = 1-extra*3;
    e3 = e2*2;
    l.add(new Placement(new PhotoCell(), extra, e2, m3/2, 1-e3));
    l.add(new Placement(new PhotoCell(), extra*2+ m3 /2, e2, m3/2, 1-e3));
    a.add(l);

    l = new Layout(ratio);
    // m3 is a third of the free height; the first cell takes two thirds and the second one third.
    m3 = (1-e2*3)/3.;
    l.add(new Placement(new PhotoCell(), extra, e2, 1- extra*2, m3*2));
    l.add(new Placement(new PhotoCell(), extra, e2*2+m3*2, 1- extra*2, m3*1));
    a.add(l);

    l = new Layout(ratio);
    e3 = (1-extra*3)/3.;
    l.add(new Placement(new PhotoCell(), extra, e2, e3*2, 1-e2*2));
    l.add(new Placement(new PhotoCell(), extra*2+e3*2, e2, e3*1, 1-e2*2));
    a.add(l);

    return a;
  }
  /**
   * Returns six three-cell layouts: one wide cell over two, two over one wide, one tall beside
   * two, two beside one tall, three rows, and three columns.
   */
  private static List makeThreeCellLayouts(double ratio, double extra) {
    List a = new ArrayList();

    double e2 = ratio *extra ;
    double m3 = 1-e2*3;
    double m2 = (1 - extra*3)/2;
    Layout l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, 1 - extra *2, m3/2));
    // e2/2+.5 is the top of the lower row: the upper cell ends at e2+(1-3*e2)/2 = 0.5-e2/2, and
    // one gap of e2 follows.
    l.add(new Placement(new PhotoCell(), extra, e2 /2+ .5, m2, m3 /2));
    l.add(new Placement(new PhotoCell(), extra / 2+.5, e2 /2+.5, m2, m3 /2));
    a.add(l);

    l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2, m3/2));
    l.add(new Placement(new PhotoCell(), extra/2+.5, e2, m2, m3/2));
    l.add(new Placement(new PhotoCell(), extra, e2/2+.5, 1-extra*2, m3/2));
    a.add(l);

    l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2, 1-e2*2));
    l.add(new Placement(new PhotoCell(), extra/2+.5, e2, m2, m3/2));
    l.add(new Placement(new PhotoCell(), extra/2+.5, e2/2+.5, m2, m3/2));
    a.add(l);

    l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2, m3/2));
    l.add(new Placement(new PhotoCell(), extra, e2/2+.5, m2, m3/2));
    l.add(new Placement(new PhotoCell(), extra/2+.5, e2, m2, 1-e2*2));
    a.add(l);

    l = new Layout(ratio);
    // Four gaps leave three equal rows; the third row's top equals e2*3+qe3*2, written out in
    // full.
    double qe3 = (1 - e2*4)/3.;

    l.add(new Placement(new PhotoCell(), extra, e2, 1-extra*2, qe3));
    l.add(new Placement(new PhotoCell(), extra, e2*2+qe3, 1-extra*2, qe3));
    l.add(new Placement(new PhotoCell(), extra, e2*3+(1-e2*4)*2/3., 1-extra*2, qe3));
    a.add(l);

    l = new Layout(ratio);
    double qm3 = (1 - extra*4)/3.;
    l.add(new Placement(new PhotoCell(), extra, e2, qm3, 1-e2*2));
    l.add(new Placement(new PhotoCell(), extra*2+qm3, e2, qm3, 1-e2*2));
    l.add(new Placement(new PhotoCell(), extra*3+(1-extra*4)*2/3., e2, qm3, 1-e2*2));
    a.add(l);

    return a;
  }

  /**
   * Returns three four-cell grids: even quarters, rows split 3/5 and 2/5 in mirrored order, and a
   * grid with a narrow left column and a short top row.
   */
  private static List makeFourCellLayouts(double ratio, double extra) {
    List a = new ArrayList();
    double e2 = ratio * extra;
    double e3 = e2 * 3;
    double m3 = 1 - e3;
    double m2 = 1 - extra * 3;
    Layout l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2/2, m3/2));
    l.add(new Placement(new PhotoCell(), extra*2+m2/2, e2, m2/2, m3/2));
    l.add(new Placement(new PhotoCell(), extra, e2*2+m3/2, m2/2, m3/2));
    l.add(new Placement(new PhotoCell(), extra*2+m2/2, e2*2+m3/2, m2/2, m3/2));
    a.add(l);

    l = new Layout(ratio);
    // e3 becomes a fifth of the free width, so the rows alternate widths of three fifths and two
    // fifths.
    e3 = m2/5;
    l.add(new Placement(new PhotoCell(), extra, e2, e3*3, m3/2));
    l.add(new Placement(new PhotoCell(), extra*2+e3*3, e2, e3*2, m3/2));
    l.add(new Placement(new PhotoCell(), extra, e2*2+m3/2, e3*2, m3/2));
    l.add(new Placement(new PhotoCell(), extra*2+e3*2, e2*2+m3/2, e3*3, m3/2));
    a.add(l);

    l = new Layout(ratio);
    // The right column takes two thirds of the free width and m4 the remaining third; likewise h3
    // is two thirds of the free height and h4 one third.
    e3 = m2/3*2;
    double m4 = 1 - e3 - extra*3;
    double h3 = m3/3*2;
    double h4 = 1 - h3 - e2*3;
    l.add(new Placement(new PhotoCell(), extra, e2, m4, h4));
    l.add(new Placement(new PhotoCell(), extra*2+m4, e2, e3, h4));
    l.add(new Placement(new PhotoCell(), extra, e2*2+h4, m4, h3));
    l.add(new Placement(new PhotoCell(), extra*2+m4, e2*2+h4, e3, h3));
    a.add(l);


    return a;
  }

  /**
   * Returns five five-cell layouts on a grid of two columns and three rows, where one cell in each
   * spans two columns or two rows.
   */
  private static List makeFiveCellLayouts(double ratio, double extra) {
    List a = new ArrayList();
    double e2 = ratio * extra;
    double m3 = (1 - e2 *4)/3;
    double m2 = (1 - extra*3)/2;
    double x2 = extra*2 + m2;
    double y2 = e2*2 + m3;
    double y3 = e2*3 + (1 - e2*4)*2/3;

    Layout l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2, m3));
    // Height 1-e2*3-m3 equals m3*2+e2, so this right-column cell covers the first two rows and the
    // gap between them.
    l.add(new Placement(new PhotoCell(), x2, e2, m2, 1 - e2*3 - m3));
    l.add(new Placement(new PhotoCell(), extra, y2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra, y3, m2, m3));
    l.add(new Placement(new PhotoCell(), x2, y3, m2, m3));
    a.add(l);

    l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, 1-extra*2, m3));
    l.add(new Placement(new PhotoCell(), extra, y2, m2, m3));
    l.add(new Placement(new PhotoCell(), x2, y2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra, y3, m2, m3));
    l.add(new Placement(new PhotoCell(), x2, y3, m2, m3));
    a.add(l);

    l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2, m3));
    l.add(new Placement(new PhotoCell(), x2, e2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra, y2, 1-extra*2, m3));
    l.add(new Placement(new PhotoCell(), extra, y3, m2, m3));
    l.add(new Placement(new PhotoCell(), x2, y3, m2, m3));
    a.add(l);

    l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2, m3));
    l.add(new Placement(new PhotoCell(), x2, e2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra, y2, m2, m3));
    l.add(new Placement(new PhotoCell(), x2, y2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra, y3, 1-extra*2, m3));
    a.add(l);

    l = new Layout(ratio);
    double m4 = (1 - extra * 4)/3;
    l.add(new Placement(new PhotoCell(), extra, e2, m4, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m4, e2, m4, m3));
    l.add(new Placement(new PhotoCell(), extra*3+ 2*m4, e2, m4, m3));
    // Under a row of three equal cells, the two bottom cells take the height of two rows plus one
    // gap.
    l.add(new Placement(new PhotoCell(), extra, y2, m2, 1-m3-e2*3));
    l.add(new Placement(new PhotoCell(), x2, y2, m2, 1-m3-e2*3));
    a.add(l);

    return a;
  }

  /**
   * Returns three six-cell layouts: an even two-by-three grid, rows split 3/5 and 2/5 in
   * alternating order, and a block of five small cells around a large cell.
   */
  private static List makeSixCellLayouts(double ratio, double extra) {
    List a = new ArrayList();
    double e2 = ratio * extra;
    double m2 = (1 - extra * 3)/2;
    double m3 = (1 - e2 * 4)/3;
    double y2 = e2*2 + m3;
    double y3 = e2*3 + (1 - e2*4)*2/3;
    Layout l = new Layout(ratio);
    l.add(new Placement(new PhotoCell(), extra, e2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m2, e2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra, y2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m2, y2, m2, m3));
    l.add(new Placement(new PhotoCell(), extra, y3, m2, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m2, y3, m2, m3));
    a.add(l);

    l = new Layout(ratio);
    // m5 is a fifth of the free width, so each row pairs a three-fifths cell with a two-fifths
    // cell.
    double m5 = (1 - extra * 3)/5;
    l.add(new Placement(new PhotoCell(), extra, e2, m5*3, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m5*3, e2, m5*2, m3));
    l.add(new Placement(new PhotoCell(), extra, y2, m5*2, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m5*2, y2, m5*3, m3));
    l.add(new Placement(new PhotoCell(), extra, y3, m5*3, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m5*3, y3, m5*2, m3));
    a.add(l);

    l = new Layout(ratio);
    double m4 = (1 - extra * 4)/3;
    l.add(new Placement(new PhotoCell(), extra, e2, m4, m3));
    l.add(new Placement(new PhotoCell(), extra*2+m4, e2, m4, m3));
    l.add(new Placement(new PhotoCell(), extra*3+m4*2, e2, m4, m3));
    l.add(new Placement(new PhotoCell(), extra, y2, m4, m3));
    l.add(new Placement(new PhotoCell(), extra, e2*3 + m3*2, m4, m3));
    // The large cell spans two of the three columns and two rows, and its width and height include
    // the gaps it covers.
    l.add(new Placement(new PhotoCell(), extra*2+m4, y2, m4*2+extra, m3*2+e2));
    a.add(l);

    return a;
  }

  /**
   * Returns a single seven-cell layout in three rows: two cells, then three, then two.
   */
  private static List makeSevenCellLayouts(double ratio, double extra) {
    List a = new ArrayList();
    double e2 = ratio* extra;
    double m3 = (1-extra*3)/2.;
    double m4 = (1-e2*4)/3.;
    Layout l = new Layout(ratio);



    l.add(new Placement(new PhotoCell(), extra, e2, m3, m4));
    l.add(new Placement(new PhotoCell(), extra*2+m3, e2, m3, m4));
    // The middle row divides the width into thirds with four horizontal gaps, while the outer rows
    // use halves.
    l.add(new Placement(new PhotoCell(), extra, e2*2 + m4, (1-extra*4)/3, m4));
    l.add(new Placement(new PhotoCell(), extra*2+(1-extra*4)/3, e2*2 + m4, (1-extra*4)/3, m4));
    l.add(new Placement(new PhotoCell(), extra*3+(1-extra*4)/3*2, e2*2 + m4, (1-extra*4)/3, m4));

    l.add(new Placement(new PhotoCell(), extra, e2*3 + m4*2, m3, m4));
    l.add(new Placement(new PhotoCell(), extra*2+m3, e2*3 + m4*2, m3, m4));

    a.add(l);
    return a;
  }
  /**
   * Gathers every layout, going from seven cells down to one; each count is built for ratios 1,
   * 0.75, 2/3, 4/3 and 1.5, giving 5+15+25+15+30+20+5 = 115 layouts.
   */
  public static List buildAllLayouts(double extra) {
    List a = new ArrayList();
    a.addAll(makeSevenCellLayouts( 1., extra));
    a.addAll(makeSevenCellLayouts( .75, extra));
    a.addAll(makeSevenCellLayouts( (double) 2/( double) 3, extra));
    a.addAll(makeSevenCellLayouts(  (double) 4/( double) 3 ,extra));
    a.addAll(makeSevenCellLayouts(  1.5, extra));
    a.addAll(makeSixCellLayouts( 1., extra));
    a.addAll(makeSixCellLayouts( .75, extra));
    a.addAll(makeSixCellLayouts( (double) 2/( double) 3, extra));
    a.addAll(makeSixCellLayouts(  (double) 4/( double) 3 ,extra));
    a.addAll(makeSixCellLayouts(  1.5, extra));
    a.addAll(makeFiveCellLayouts( 1., extra));
    a.addAll(makeFiveCellLayouts( .75, extra));
    a.addAll(makeFiveCellLayouts( (double) 2/( double) 3, extra));
    a.addAll(makeFiveCellLayouts(  (double) 4/( double) 3 ,extra));
    a.addAll(makeFiveCellLayouts(  1.5, extra));
    a.addAll(makeFourCellLayouts( 1., extra));
    a.addAll(makeFourCellLayouts( .75, extra));
    a.addAll(makeFourCellLayouts( (double) 2/( double) 3, extra));
    a.addAll(makeFourCellLayouts(  (double) 4/( double) 3 ,extra));
    a.addAll(makeFourCellLayouts(  1.5, extra));
    a.addAll(makeThreeCellLayouts( 1., extra));
    a.addAll(makeThreeCellLayouts( .75, extra));
    a.addAll(makeThreeCellLayouts( (double) 2/( double) 3, extra));
    a.addAll(makeThreeCellLayouts(  (double) 4/( double) 3 ,extra));
    a.addAll(makeThreeCellLayouts(  1.5, extra));
    a.addAll(makeTwoCellLayouts( 1., extra));
    a.addAll(makeTwoCellLayouts( .75, extra));
    a.addAll(makeTwoCellLayouts( (double) 2/( double) 3, extra));
    a.addAll(makeTwoCellLayouts(  (double) 4/( double) 3 ,extra));
    a.addAll(makeTwoCellLayouts(  1.5, extra));
    a.addAll(makeOneCellLayout( 1., extra));
    a.addAll(makeOneCellLayout( .75, extra));
    a.addAll(makeOneCellLayout( (double) 2/( double) 3, extra));
    a.addAll(makeOneCellLayout(  (double) 4/( double) 3 ,extra));
    a.addAll(makeOneCellLayout(  1.5, extra));
    // The list is raw-typed; every element is a Layout, and this order is the order callers see.
    return a;
  }
}
