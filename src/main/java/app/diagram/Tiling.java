/*
 * Builds a catalogue of collage layouts, each a Layout filled with Placements that put one MapCell
 * and some PhotoCells into rectangles of the unit square. Five private builders each produce one
 * family of cell arrangements for a given width factor and horizontal gap, and within a family the
 * layouts differ in which rectangle gets the map. buildAllPatterns is the public entry: it calls
 * every builder at five width factors and concatenates the results, families with more cells
 * first. The builders keep no state; each call creates new Layout, Placement and cell objects, and
 * every MapCell receives the same locations argument.
 */
package app.diagram;

import java.util.ArrayList;
import java.util.List;

/**
 * Every layout fills the unit square: a gap of b at each side and between cells along x, and a gap
 * of a along y. Each layout holds exactly one MapCell; the variants only move it between cells.
 */
public abstract class Tiling {
	
	/**
	 * Two cells: two stacked rows, then two side-by-side columns, with the MapCell in each cell
	 * in turn.
	 */
	private static List buildPatternA(double wfactor, double b, List locations){
		List rv = new ArrayList();

		// The vertical gap is the horizontal gap scaled by wfactor, and wfactor also goes to each
		// Layout; with b = 0.02 and wfactor 1.5, a = 0.03.
		double a = b * wfactor;
		Layout la;
		

		la = new Layout(wfactor);
		// Each Placement gets a cell, then its left and top edges, then its width and height, as
		// fractions of the square; two rows of height (1-3a)/2 plus three gaps of a fill the
		// height exactly, so the second row starts at 2a+(1-3a)/2.
		la.add(new Placement(new MapCell(locations),b,a,1-2*b,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-3*a)/2,1-2*b,(1-3*a)/2));
		rv.add(la);
		
		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,1-2*b,(1-3*a)/2));
		la.add(new Placement(new MapCell(locations),b,a*2+(1-3*a)/2,1-2*b,(1-3*a)/2));
		rv.add(la);
		
		la = new Layout(wfactor);
		// A single full-height column leaves only the top and bottom gaps, hence height 1-2a.
		la.add(new Placement(new MapCell(locations),b,a,(1-3*b)/2,1-a*2));
		// x is the right column's left edge, b + (1-3b)/2 + b; it is declared here and reused by
		// the fourth layout.
		double x = b*2+(1-3*b)/2;
		la.add(new Placement(new PhotoCell(),x,a,(1-3*b)/2,1-a*2));
		rv.add(la);
		
		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,1-a*2));
		la.add(new Placement(new MapCell(locations),x,a,(1-3*b)/2,1-a*2));
		rv.add(la);
		
		return rv;
	}

	/**
	 * Three cells: a full-width row with two half-width cells on the other row, a full-height
	 * column beside two stacked cells, then three stacked rows and three side-by-side columns, the
	 * MapCell visiting each position in turn.
	 */
	private static List buildPatternB(double wfactor, double b, List locations){
		List rv = new ArrayList();

		double a = b * wfactor;
		Layout la;
		
		la = new Layout(wfactor);
		la.add(new Placement(new MapCell(locations),b,a,1-2*b,(1-3*a)/2));
		// a/2+0.5 equals 2a+(1-3a)/2, the second row's top, and b/2+0.5 likewise equals the right
		// column's left edge; with a = 0.03 both forms give 0.515.
		la.add(new Placement(new PhotoCell(),b,a/2+0.5,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b/2+0.5,a/2+0.5,(1-3*b)/2,(1-3*a)/2));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b/2+0.5,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new MapCell(locations),b,a/2+0.5,1-2*b,(1-3*a)/2));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new MapCell(locations),b,a,(1-3*b)/2,1-2*a));
		la.add(new Placement(new PhotoCell(),b/2+0.5,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b/2+0.5,a/2+0.5,(1-3*b)/2,(1-3*a)/2));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b,a/2+0.5,(1-3*b)/2,(1-3*a)/2));
		// The MapCell takes the full height 1-2a again, now in the right column opposite the two
		// stacked PhotoCells.
		la.add(new Placement(new MapCell(locations),b/2+0.5,a,(1-3*b)/2,1-2*a));
		rv.add(la);

		la = new Layout(wfactor);
		// Three rows share what remains after four gaps, so each is (1-4a)/3 tall; the third
		// starts at 3a plus two row heights, and its bottom lands at 1-a.
		la.add(new Placement(new MapCell(locations),b,a,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,1-2*b,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,1-2*b,(1-4*a)/3));
		la.add(new Placement(new MapCell(locations),b,a*2+(1-4*a)/3,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,1-2*b,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,1-2*b,(1-4*a)/3));
		la.add(new Placement(new MapCell(locations),b,a*3+(1-4*a)*2/3,1-2*b,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		// Columns mirror the rows with b: four gaps across, width w = (1-4b)/3, left edges at b,
		// 2b+w and 3b+2w, so the last column ends at 1-b.
		la.add(new Placement(new MapCell(locations),b,a,(1-4*b)/3,1-2*a));
		la.add(new Placement(new PhotoCell(),b*2+(1-4*b)/3,a,(1-4*b)/3,1-2*a));
		la.add(new Placement(new PhotoCell(),b*3+(1-4*b)*2/3,a,(1-4*b)/3,1-2*a));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-4*b)/3,1-2*a));
		la.add(new Placement(new MapCell(locations),b*2+(1-4*b)/3,a,(1-4*b)/3,1-2*a));
		la.add(new Placement(new PhotoCell(),b*3+(1-4*b)*2/3,a,(1-4*b)/3,1-2*a));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-4*b)/3,1-2*a));
		la.add(new Placement(new PhotoCell(),b*2+(1-4*b)/3,a,(1-4*b)/3,1-2*a));
		la.add(new Placement(new MapCell(locations),b*3+(1-4*b)*2/3,a,(1-4*b)/3,1-2*a));
		rv.add(la);
		
		return rv;
	}

	/**
	 * Four cells: a 2x2 grid with the MapCell in each corner, then two rows whose widths split
	 * 3:2 and 2:3.
	 */
	private static List buildPatternC(double wfactor, double b, List locations){
		List rv = new ArrayList();

		double a = b * wfactor;
		Layout la;
		
		la = new Layout(wfactor);
		// Quarter cells are (1-3b)/2 wide and (1-3a)/2 tall; the second column and the second row
		// each start after one cell and two gaps.
		la.add(new Placement(new MapCell(locations),b,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		rv.add(la);
		

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new MapCell(locations),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		rv.add(la);
		

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new MapCell(locations),b,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		rv.add(la);
		

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		la.add(new Placement(new MapCell(locations),b*2+(1-3*b)/2,a*2+(1-3*a)/2,(1-3*b)/2,(1-3*a)/2));
		rv.add(la);
		

		la = new Layout(wfactor);
		// The free width 1-3b is cut into fifths: the top row takes 3 then 2, the bottom row 2
		// then 3, so with b = 0.02 the widths are 0.564 and 0.376 and each row ends at 0.98, that
		// is 1-b.
		la.add(new Placement(new MapCell(locations),b,a,3*((1-3*b)/5),(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+3*((1-3*b)/5),a,2*((1-3*b)/5),(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-3*a)/2,2*((1-3*b)/5),(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+2*((1-3*b)/5),a*2+(1-3*a)/2,3*((1-3*b)/5),(1-3*a)/2));
		rv.add(la);
		

		// In this split only the two wide cells, top-left and bottom-right, take the MapCell.
		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,3*((1-3*b)/5),(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b*2+3*((1-3*b)/5),a,2*((1-3*b)/5),(1-3*a)/2));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-3*a)/2,2*((1-3*b)/5),(1-3*a)/2));
		la.add(new Placement(new MapCell(locations),b*2+2*((1-3*b)/5),a*2+(1-3*a)/2,3*((1-3*b)/5),(1-3*a)/2));
		rv.add(la);
		
		return rv;
	}

	/**
	 * Five cells on three rows of height (1-4a)/3: two half cells, a full row, two half cells;
	 * then a right-hand cell spanning the top two rows; then one full-width row at top, middle or
	 * bottom with the other rows halved, the MapCell moving among these spots.
	 */
	private static List buildPatternD(double wfactor, double b, List locations){
		List rv = new ArrayList();

		double a = b * wfactor;
		Layout la;
		
		la = new Layout(wfactor);
		la.add(new Placement(new MapCell(locations),b,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new MapCell(locations),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new MapCell(locations),b,a,(1-3*b)/2,(1-4*a)/3));
		// 1-3a-(1-4a)/3 equals (2-5a)/3, two row heights plus the gap between them, so this cell
		// spans the top two rows of the right column.
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,1-a*3-(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,1-a*3-(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new MapCell(locations),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-4*a)/3));
		// Here the MapCell is the tall right cell that spans two rows.
		la.add(new Placement(new MapCell(locations),b*2+(1-3*b)/2,a,(1-3*b)/2,1-a*3-(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		// From here one full-width row holds the MapCell while the other two rows are halved; the
		// middle-row case repeats the geometry of the first layout, now with the MapCell on the
		// full row.
		la.add(new Placement(new MapCell(locations),b,a,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new MapCell(locations),b,a*2+(1-4*a)/3,1-2*b,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new MapCell(locations),b,a*3+(1-4*a)*2/3,1-2*b,(1-4*a)/3));
		rv.add(la);
		
		return rv;
	}

	/**
	 * Six cells in a 2x3 grid; only the first and the last cell take the MapCell.
	 */
	private static List buildPatternE(double wfactor, double b, List locations){
		List rv = new ArrayList();

		double a = b * wfactor;
		Layout la;
		

		la = new Layout(wfactor);
		// Six equal cells: two columns of width (1-3b)/2 by three rows of height (1-4a)/3.
		la.add(new Placement(new MapCell(locations),b,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);

		la = new Layout(wfactor);
		la.add(new Placement(new PhotoCell(),b,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b*2+(1-3*b)/2,a*2+(1-4*a)/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new PhotoCell(),b,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		la.add(new Placement(new MapCell(locations),b*2+(1-3*b)/2,a*3+(1-4*a)*2/3,(1-3*b)/2,(1-4*a)/3));
		rv.add(la);
		
		return rv;
	}

	/**
	 * Builds the layouts of every pattern for several width factors.
	 */
	public static List buildAllPatterns(double gap, List locations){
		// Families are appended E, D, C, B, A, each at five width factors; per factor E gives 2
		// layouts, D 8, C 6, B 10 and A 4, so the list holds 150 Layouts in this fixed order.
		List rv = new ArrayList();
		
		// Row heights such as (1-4a)/3 stay positive only while 4 * gap * 1.5 < 1, that is gap
		// below 1/6, because a reaches 1.5 times gap at the largest factor.
		rv.addAll(buildPatternE(1,gap,locations));
		rv.addAll(buildPatternE(0.75,gap,locations));
		rv.addAll(buildPatternE(2.0/3.0,gap,locations));
		rv.addAll(buildPatternE(4.0/3.0,gap,locations));
		rv.addAll(buildPatternE(1.5,gap,locations));

		rv.addAll(buildPatternD(1,gap,locations));
		rv.addAll(buildPatternD(0.75,gap,locations));
		rv.addAll(buildPatternD(2.0/3.0,gap,locations));
		rv.addAll(buildPatternD(4.0/3.0,gap,locations));
		rv.addAll(buildPatternD(1.5,gap,locations));

		rv.addAll(buildPatternC(1,gap,locations));
		rv.addAll(buildPatternC(0.75,gap,locations));
		rv.addAll(buildPatternC(2.0/3.0,gap,locations));
		rv.addAll(buildPatternC(4.0/3.0,gap,locations));
		rv.addAll(buildPatternC(1.5,gap,locations));

		rv.addAll(buildPatternB(1,gap,locations));
		rv.addAll(buildPatternB(0.75,gap,locations));
		rv.addAll(buildPatternB(2.0/3.0,gap,locations));
		rv.addAll(buildPatternB(4.0/3.0,gap,locations));
		rv.addAll(buildPatternB(1.5,gap,locations));

		rv.addAll(buildPatternA(1,gap,locations));
		rv.addAll(buildPatternA(0.75,gap,locations));
		rv.addAll(buildPatternA(2.0/3.0,gap,locations));
		rv.addAll(buildPatternA(4.0/3.0,gap,locations));
		rv.addAll(buildPatternA(1.5,gap,locations));

		return rv;
	}
	
}
