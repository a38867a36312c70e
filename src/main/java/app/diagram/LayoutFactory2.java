/*
 * Builds a catalogue of page templates. Each private builder returns one family of Layouts for a
 * given page ratio. Each template has a full-width title band on top, then map and photo cells
 * below it. Positions are normalised to the page: x and width are fractions of the width, y and
 * height are fractions of the height. Side margins use gap directly, while vertical gutters use
 * gap scaled by the ratio so both come out equal in pixels. buildAllLayouts runs every builder at
 * five ratios, joins the results and hands the same locations list to every MapCell.
 */
package app.diagram;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

public abstract class LayoutFactory2 
{
	/**
	 * Two layouts with one map cell and one photo cell: first stacked full width, then side by side
	 * at full height.
	 */
	private static List buildLayoutA(Context context, double ratio, double gap, String title, List locations) 
	{
		List<Layout> layouts = new ArrayList<Layout>();
		Layout layout;

		// Vertical gutter in height units. gap is a fraction of the width and ratio is width over
		// height, so gap * ratio spans the same pixels vertically. At ratio 3/2 and gap 0.04 this
		// gives w 0.06. Every builder derives w the same way.
		double w = gap * ratio;
		// Header height is an eighth of what three gutters leave, plus one gutter. It uses three
		// gutters in every family, so headers match for a given ratio. Example: gap 0.05, ratio
		// 1 gives w 0.05 and h 0.15625.
		double h = (1 - w * 3) / 8 + w;
		// Two rows share what is left below the header after three gutters: header to first row,
		// between the rows, and above the bottom. With gap 0.05 at ratio 1, h20 = (1 - 0.15 -
		// 0.15625) / 2 = 0.346875. It stays positive only while w < 7/29, which is about gap 0.161
		// at ratio 3/2.
		double h20 = (1 - w * 3 - h) / 2;

		Typeface typeface = Typeface.DEFAULT_BOLD;

		layout = new Layout(ratio);
		// Title band spans the whole width from the top edge with no margin, in white bold 22-size
		// centred text on dark red. Every template in this class starts with this item.
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));
		// A full-width cell keeps gap on each side, so its width is 1 - 2*gap.
		layout.add(new Placement(new MapCell(locations), gap, h + w, 1 - 2 * gap, h20));
		// The second row begins one gutter below the first. Continuing the example, y = 0.15625 +
		// 0.05 + 0.346875 + 0.05 = 0.603125, and the row ends at 0.95, leaving w below it.
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w, 1 - 2 * gap, h20));

		layouts.add(layout);

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));
		// Each column is (1 - 3*gap)/2 wide and the right one starts at 0.5 + gap/2, so the
		// left, middle and right gaps all equal gap. Height 1 - h - 2w stops one gutter above
		// the bottom.
		layout.add(new Placement(new PhotoCell(), gap, h + w, (1 - 3 * gap) / 2, 1 - h - 2 * w));
		layout.add(new Placement(new MapCell(locations), gap / 2 + 0.5, h + w, (1 - 3 * gap) / 2, 1 - h - 2 * w));
		layouts.add(layout);

		return layouts;
	}

	/**
	 * Three layouts with one map cell and two photo cells: a full-width row over two half cells, or
	 * a tall left cell beside two stacked cells.
	 */
	private static List buildLayoutB(Context context, double ratio, double gap, String title, List locations) {

		List<Layout> layouts = new ArrayList<Layout>();
		Layout layout;

		// Uses the same gutter, header and row sizes as buildLayoutA, so these options line up
		// with its templates at the same ratio.
		double w = gap * ratio;
		double h = (1 - w * 3) / 8 + w;
		double h20 = (1 - w * 3 - h) / 2;

		Typeface typeface = Typeface.DEFAULT_BOLD;

		// Option #1

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));
		layout.add(new Placement(new MapCell(locations), gap, h + w, 1 - 2 * gap, h20));
		// (h20 + w) is one row plus its gutter, so this top equals the second-row top in
		// buildLayoutA. The two halves use the same column split as its side-by-side option.
		layout.add(new Placement(new PhotoCell(), gap, h + w + (h20 + w), (1 - 3 * gap) / 2, h20));
		// The right column starts at 0.5 + gap/2, so the gutter between the halves equals gap.
		layout.add(new Placement(new PhotoCell(), gap / 2 + 0.5, h + w + (h20 + w), (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		// Option #2

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));
		layout.add(new Placement(new PhotoCell(), gap, h + w, 1 - 2 * gap, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + (h20 + w), (1 - 3 * gap) / 2, h20));
		// Option 2 mirrors option 1, with the map moved to the bottom-right half.
		layout.add(new Placement(new MapCell(locations), gap / 2 + 0.5, h + w + (h20 + w), (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		// Option #3

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));

		// The tall left cell runs from below the header to one gutter above the bottom. Its height
		// 1 - h - 2w equals 2*h20 + w, which is two rows plus the gutter between them, so its
		// bottom lines up with the lower right cell.
		layout.add(new Placement(new PhotoCell(), gap, h + w, (1 - 3 * gap) / 2, 1 - (h + w) - w));
		layout.add(new Placement(new PhotoCell(), gap / 2 + 0.5, h + w, (1 - 3 * gap) / 2, h20));
		// The map sits under the upper right cell, one gutter lower.
		layout.add(new Placement(new MapCell(locations), gap / 2 + 0.5, h + w + (h20 + w), (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		return layouts;
	}

	/**
	 * One 2x2 grid with the map cell in the bottom-right cell.
	 */
	private static List buildLayoutC(Context context, double ratio, double gap, String title, List locations) {

		List<Layout> layouts = new ArrayList<Layout>();
		Layout layout;

		double w = gap * ratio;
		double h = (1 - w * 3) / 8 + w;
		// Same value as h20 in buildLayoutA and buildLayoutB with the terms reordered, so this
		// grid keeps their row heights.
		double h20 = (1 - h - w * 3) / 2;

		Typeface typeface = Typeface.DEFAULT_BOLD;

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));
		// Four equal cells in two columns and two rows, listed left to right and then top to
		// bottom, so the map lands in the last slot.
		layout.add(new Placement(new PhotoCell(), gap, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap / 2 + 0.5, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new MapCell(locations), gap / 2 + 0.5, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		return layouts;
	}

	/**
	 * Four layouts with five cells in three rows. One row or column merges into a full-width or
	 * double-height cell, and the map cell moves between positions.
	 */
	private static List buildLayoutD(Context context, double ratio, double gap, String title, List locations) 
	{
		List<Layout> layouts = new ArrayList<Layout>();
		Layout layout;

		double w = gap * ratio;
		double h = (1 - w * 3) / 8 + w;
		// Three rows need four gutters, so h + 4w + 3*h20 = 1. Width 0.05 at ratio 1 gives h20 of
		// about 0.2146. Rows stay positive only while w < 7/37, so gap < 0.126 at ratio 3/2.
		double h20 = (1 - h - w * 4) / 3;

		Typeface typeface = Typeface.DEFAULT_BOLD;

		layout = new Layout(ratio);

		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));

		// Option 1 puts the map top-left, merges the middle row into one full-width cell, and
		// splits the bottom row into two halves.
		layout.add(new Placement(new MapCell(locations), gap, h + w, (1 - 3 * gap) / 2, h20));
		// Equals 0.5 + gap/2, the same right column as the two-row families use.
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w, (1 - 2 * gap), h20));
		// The third row's top adds two rows and two gutters: h + w + 2*(h20 + w). With gap 0.05 at
		// ratio 1 this is about 0.7354, and the row ends at 0.95, one gutter above the bottom.
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));

		layout.add(new Placement(new MapCell(locations), gap, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		// Height h20 + w + h20 covers rows two and three plus the gutter between them. Because
		// this cell fills the right column, the third row gets only one more cell, on the left.
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w, (1 - 3 * gap) / 2, h20 + w + h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));

		layout.add(new Placement(new PhotoCell(), gap, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w, (1 - 3 * gap) / 2, h20));
		// Option 3 gives the map the merged full-width middle row.
		layout.add(new Placement(new MapCell(locations), gap, h + w + h20 + w, 1 - 2 * gap, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));

		layout.add(new Placement(new PhotoCell(), gap, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		// Option 4 moves the map into the right-hand double-height slot that option 2 gives to a
		// photo.
		layout.add(new Placement(new MapCell(locations), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w, (1 - 3 * gap) / 2, h20 + w + h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		return layouts;
	}

	/**
	 * Two 3x2 grids, with the map cell top-left in one and bottom-right in the other.
	 */
	private static List buildLayoutE(Context context, double ratio, double gap, String title, List locations) {

		List<Layout> layouts = new ArrayList<Layout>();
		Layout layout;

		double w = gap * ratio;
		double h = (1 - w * 3) / 8 + w;
		// Three rows sized as in buildLayoutD, so both six-cell families share row heights at a
		// given ratio.
		double h20 = (1 - h - w * 4) / 3;

		Typeface typeface = Typeface.DEFAULT_BOLD;

		layout = new Layout(ratio);

		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));

		// Six equal cells, two per row; in this template the map is the first, top-left one.
		layout.add(new Placement(new MapCell(locations), gap, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		layout = new Layout(ratio);
		layout.add(new Placement(new TextStyle(title, Color.WHITE, 22f, typeface, Color.rgb(0x99, 0x00, 0x00), Gravity.CENTER), 0, 0, 1, h));

		layout.add(new Placement(new PhotoCell(), gap, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layout.add(new Placement(new PhotoCell(), gap, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		// The mirror template keeps the same grid and moves the map to the last, bottom-right
		// slot.
		layout.add(new Placement(new MapCell(locations), 2 * gap + (1 - 3 * gap) / 2, h + w + h20 + w + h20 + w, (1 - 3 * gap) / 2, h20));
		layouts.add(layout);

		return layouts;
	}

	/**
	 * Returns 60 layouts: each of the five ratios yields 2 from E, 4 from D, 1 from C, 3 from B
	 * and 2 from A, which is 12 per ratio. Results are grouped by family in the order E, D, C, B,
	 * A, and by ratio within each family. Ratios are width over height, so 3/4 and 2/3 give
	 * portrait pages and 4/3 and 3/2 give landscape ones.
	 */
	public static List buildAllLayouts(Context context, double gap, String title, List locations) 
	{
		List<Layout> layouts = new ArrayList<Layout>();

		layouts.addAll(buildLayoutE(context, 1.0, gap, title, locations));
		layouts.addAll(buildLayoutE(context, 3.0 / 4, gap, title, locations));
		layouts.addAll(buildLayoutE(context, 2.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutE(context, 4.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutE(context, 3.0 / 2, gap, title, locations));

		layouts.addAll(buildLayoutD(context, 1.0, gap, title, locations));
		layouts.addAll(buildLayoutD(context, 3.0 / 4, gap, title, locations));
		layouts.addAll(buildLayoutD(context, 2.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutD(context, 4.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutD(context, 3.0 / 2, gap, title, locations));

		layouts.addAll(buildLayoutC(context, 1.0, gap, title, locations));
		layouts.addAll(buildLayoutC(context, 3.0 / 4, gap, title, locations));
		layouts.addAll(buildLayoutC(context, 2.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutC(context, 4.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutC(context, 3.0 / 2, gap, title, locations));

		layouts.addAll(buildLayoutB(context, 1.0, gap, title, locations));
		layouts.addAll(buildLayoutB(context, 3.0 / 4, gap, title, locations));
		layouts.addAll(buildLayoutB(context, 2.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutB(context, 4.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutB(context, 3.0 / 2, gap, title, locations));

		layouts.addAll(buildLayoutA(context, 1.0, gap, title, locations));
		layouts.addAll(buildLayoutA(context, 3.0 / 4, gap, title, locations));
		layouts.addAll(buildLayoutA(context, 2.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutA(context, 4.0 / 3, gap, title, locations));
		layouts.addAll(buildLayoutA(context, 3.0 / 2, gap, title, locations));

		return layouts;
	}
}
