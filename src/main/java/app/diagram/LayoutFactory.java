/*
 * Builds the fixed catalogue of photo collage layouts. Each layout is a title header followed by
 * photo cell placements, with every position and size given as a fraction of the layout. The
 * public createLayouts calls each private builder at five aspect ratios and joins the returned
 * lists in call order. Every builder derives a vertical gap from the horizontal gap and the ratio,
 * sizes the header from that gap, and then lays out rows or columns of PhotoCell placements below
 * it. The builders share no state, and each call returns a new list of new Layout objects.
 */
package app.diagram;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

/**
 * provides sets of layouts for specific media count and layout aspect ratio
 */
public abstract class LayoutFactory {

    /**
     * Positions and sizes are fractions of the layout, where 1.0 is its full width or height. Each
     * builder adds the title header first, spanning the full width from the top, and keeps photo
     * cells one gap from the other edges.
     */
    private static List buildTitleSplit(final Context paramContext, final double aspectRatio,
                                        final double gapX, final String title)
    {
        List<Layout> layouts = new ArrayList();

        // The vertical gap is the horizontal gap scaled by the aspect ratio. For example, gapX
        // 0.02 at ratio 1.5 gives gapY 0.03, the value used in the worked numbers throughout this
        // class.
        final double gapY = gapX * aspectRatio;
        // coverHeight is what remains after three vertical gaps: 1 - 0.09 = 0.91 for gapY 0.03.
        final double coverHeight = 1.0 - (gapY * 3.0);
        // The header is one gap plus an eighth of coverHeight, which is 0.03 + 0.11375 = 0.14375
        // for gapY 0.03. Every builder uses this same formula, so headers have the same height
        // across the catalogue at a given gap and ratio.
        final double headerHeight = gapY + (coverHeight / 8.0);

        final Typeface bold = Typeface.DEFAULT_BOLD;

        // The Layout is built with the same aspect ratio that the fractions below were computed
        // for.
        final Layout layout = new Layout(aspectRatio);

        // The header is added before any photo cell. It spans the full width from (0, 0), is
        // headerHeight tall, and shows white bold text at size 22, centred both ways, on an
        // rgb(153, 0, 0) background.
        layout.add(new Placement(new TextStyle(
                title,
                Color.WHITE,
                22.0f,
                bold,
                Color.rgb(153, 0, 0),
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
        ), 0.0, 0.0, 1.0, headerHeight));

        // With gapY 0.03, the single photo cell starts at 0.03 + 0.14375 = 0.17375 and is 1 - 0.06
        // - 0.14375 = 0.79625 tall, so it ends at 0.97. With gapX 0.02 it runs across from 0.02 to
        // 0.98.
        layout.add(new Placement(
                new PhotoCell(),
                gapX,
                gapY + headerHeight,
                (1.0 - (gapX * 2.0)),
                (1.0 - (gapY * 2.0)) - headerHeight
        ));

        // This builder adds only one layout, so the returned list holds exactly one entry.
        layouts.add(layout);
        return layouts;
    }

    /**
     * Returns two layouts, each with two photo cells under the header. The first stacks two
     * full-width rows; the second places two full-height columns side by side.
     */
    private static List buildTitleGrid(
            final Context paramContext,
            final double aspectRatio,
            final double gapX,
            final String title)
    {
        List<Layout> layouts = new ArrayList();

        final double gapY = gapX * aspectRatio;
        final double coverHeight = 1.0 - (gapY * 3.0);

        // header height
        final double headerHeight = gapY + (coverHeight / 8.0);
        // h is the vertical space for photo cells. Two rows of h / 2 plus the gap between them end
        // at 1 - gapY. With gapY 0.03, h is 0.76625.
        final double h = coverHeight - headerHeight;
        // w is gapX under another name. The column layout uses it for both the left inset and the
        // column width formula.
        final double w = gapX;

        final Typeface bold = Typeface.DEFAULT_BOLD;

        {
            // Each layout is built inside its own braced block, so the second block can reuse the
            // local name layout.
            final Layout layout = new Layout(aspectRatio);

            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight));

            // top & bottom row

            layout.add(new Placement(new PhotoCell(), gapX, headerHeight + gapY, 1.0 - (w * 2.0), h / 2.0));
            // The second row starts after the first row's h / 2 and one more gap. With gapY 0.03
            // that is 0.17375 + 0.383125 + 0.03 = 0.586875.
            layout.add(new Placement(new PhotoCell(), gapX, headerHeight + gapY + (h / 2.0) + gapY, 1.0 - (w * 2.0), h / 2.0));

            layouts.add(layout);
        }

        {
            final Layout layout = new Layout(aspectRatio);
            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight));

            // left & right column

            layout.add(new Placement(new PhotoCell(), w, headerHeight + gapY, (1.0 - (w * 3.0)) / 2.0, 1.0 - headerHeight - (gapY * 2.0)));
            // The right column starts at 0.5 + w / 2. Each column is (1 - 3w) / 2 wide, so with w
            // 0.02 the columns cover 0.02 to 0.49 and 0.51 to 0.98, leaving one gap at each edge
            // and one in the middle. Both columns are 1 - headerHeight - 2 * gapY tall, so they
            // end at 1 - gapY.
            layout.add(new Placement(new PhotoCell(), (w / 2.0) + 0.5, headerHeight + gapY, (1.0 - (w * 3.0)) / 2.0, 1.0 - headerHeight - (gapY * 2.0)));

            layouts.add(layout);
        }

        return layouts;
    }

    /**
     * Returns three layouts of three photo cells each. The first two put a full-width top row over
     * two half-width cells; the third puts a full-height left card beside two stacked right cards.
     */
    private static List buildThreeCardRows(Context context, double aspectRatio, double gapX, String title)
    {
        List<Layout> layouts = new ArrayList();

        final double gapY = gapX * aspectRatio;

        {
            final Layout layout = new Layout(aspectRatio);

            final Typeface bold = Typeface.DEFAULT_BOLD;
            final double coverHeight = 1.0 - (gapY * 3.0);
            final double headerHeight = gapY + (coverHeight / 8.0);
            final double h = coverHeight - headerHeight;
            final double w = gapX;

            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL),
                    0.0,
                    0.0,
                    1.0,
                    headerHeight));

            // startY is the top of the first photo row, one gap under the header: 0.17375 for gapY
            // 0.03.
            final double startY = headerHeight + gapY + 0.0;

            // top
            layout.add(new Placement(new PhotoCell(), gapX, startY, 1.0 - gapX * 2.0, h / 2.0));

            // The second row begins after half of h plus one gap. Both rows are h / 2 tall, so the
            // lower row ends at headerHeight + 2 * gapY + h, which equals 1 - gapY.
            final double startY2 = startY + ((h / 2.0) + gapY);
            // left
            layout.add(new Placement(new PhotoCell(), gapX, startY2, (1.0 - (gapX * 3.0)) / 2.0, h / 2.0));
            // right
            layout.add(new Placement(new PhotoCell(), (w / 2.0) + 0.5, startY2, (1.0 - (gapX * 3.0)) / 2.0, h / 2.0));

            layouts.add(layout);
        }

        {
            // Builds the same top-over-two arrangement as the first block, with the row height
            // held in the local height.
            final Layout layout = new Layout(aspectRatio);

            final Typeface bold = Typeface.DEFAULT_BOLD;
            final double coverHeight = 1.0 - (gapY * 3.0);
            final double headerHeight = gapY + (coverHeight / 8.0);
            final double h = coverHeight - headerHeight;
            final double w = gapX;

            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight));

            final double startY = headerHeight + gapY + 0.0;
            final double height = h / 2.0;

            // top
            layout.add(new Placement(new PhotoCell(), gapX, startY, 1.0 - (gapX * 2.0), height));

            // startY2 is the top of the lower row. With gapY 0.03 it is 0.17375 + 0.383125 + 0.03
            // = 0.586875.
            final double startY2 = startY + (height + gapY);

            // left
            layout.add(new Placement(new PhotoCell(), gapX, startY2, (1.0 - (gapX * 3.0)) / 2.0, height));
            // right
            layout.add(new Placement(new PhotoCell(), (w / 2.0) + 0.5, startY2, (1.0 - (gapX * 3.0)) / 2.0, height));

            layouts.add(layout);
        }

        {
            final Layout layout = new Layout(aspectRatio);

            final Typeface bold = Typeface.DEFAULT_BOLD;
            final double coverHeight = 1.0 - (gapY * 3.0);
            final double headerHeight = gapY + (coverHeight / 8.0);
            final double h = coverHeight - headerHeight;
            final double w = gapX;

            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight));

            final double startY = headerHeight + gapY + 0.0;
            final double height = h / 2.0;
            // width is the half-column width shared by the left card and both right cards: 0.47
            // for gapX 0.02. The tall left card is 1 - startY - gapY high, which is 1 -
            // headerHeight - 2 * gapY. That equals the two right cards plus the gap between them,
            // so all three cells end at 1 - gapY.
            final double width = (1.0 - (w * 3.0)) / 2.0;

            // left
            layout.add(new Placement(new PhotoCell(), gapX, startY, width, 1.0 - startY - gapY));
            // top right
            layout.add(new Placement(new PhotoCell(), (w / 2.0) + 0.5, startY, width, height));
            // bottom right
            layout.add(new Placement(new PhotoCell(), (w / 2.0) + 0.5, startY + (height + gapY), width, height));

            layouts.add(layout);
        }

        // The list holds the layouts in build order: the two top-row layouts, then the left-column
        // one.
        return layouts;
    }

    /**
     * Returns one layout with a two-by-two grid of equal photo cells under the header.
     */
    private static List buildCompactCards(Context paramContext, double aspectRatio, double gapX, String title)
    {
        List<Layout> layouts = new ArrayList();

        final double gapY = gapX * aspectRatio;
        // gaps holds three vertical gaps. It is used in the header formula and again when
        // splitting the remaining height between the two rows.
        final double gaps = gapY * 3.0;
        final double headerHeight = (1.0 - gaps) / 8.0 + gapY;
        // Each row gets half of what remains after the header and three gaps. With gapY 0.03 that
        // is (1 - 0.14375 - 0.09) / 2 = 0.383125.
        final double height = (1.0 - headerHeight - gaps) / 2.0;

        final Typeface bold = Typeface.DEFAULT_BOLD;

        final Layout layout = new Layout(aspectRatio);

        layout.add(new Placement(
                new TextStyle(
                        title,
                        Color.WHITE,
                        22.0f,
                        bold,
                        Color.rgb(153, 0, 0),
                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                ), 0.0, 0.0, 1.0, headerHeight));

        final double startY = headerHeight + gapY;
        // Each column gets half of the width left after three horizontal gaps (left edge, middle,
        // right edge): 0.47 for gapX 0.02.
        final double width = (1.0 - 3.0 * gapX) / 2.0;
        // The right column starts one gap past the left column's right edge, which is 0.5 + 0.01 =
        // 0.51 for gapX 0.02.
        final double rightX = (gapX / 2.0) + 0.5;

        // top left & top right
        layout.add(new Placement(new PhotoCell(), gapX, startY, width, height));
        layout.add(new Placement(new PhotoCell(), rightX, startY, width, height));

        // The second row starts one gap below the first row's bottom edge.
        final double startY2 = startY + height + gapY;

        // bottom left & bottom right
        layout.add(new Placement(new PhotoCell(), gapX, startY2, width, height));
        layout.add(new Placement(new PhotoCell(), rightX, startY2, width, height));

        layouts.add(layout);

        return layouts;
    }

    /**
     * Returns two layouts, each placing five photo cells in three rows under the header.
     */
    private static List buildSixCards(Context paramContext, double aspectRatio, double gapX, String title)
    {
        List<Layout> layouts = new ArrayList();

        final double gapY = gapX * aspectRatio;
        final double coverHeight = 1.0 - (gapY * 3.0);
        final double headerHeight = gapY + (coverHeight / 8.0);
        // Row height is a third of what remains after the header and four vertical gaps: one under
        // the header, two between rows and one at the bottom. With gapY 0.03 that is (1 - 0.14375
        // - 0.12) / 3, about 0.2454, and the third row ends at 1 - gapY.
        final double height = (1.0 - headerHeight - (gapY * 4.0)) / 3.0;

        final Typeface bold = Typeface.DEFAULT_BOLD;

        {
            final Layout layout = new Layout(aspectRatio);

            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight
            ));

            // rowY is the top of the first row. Each later row adds height + gapY.
            final double rowY = headerHeight + gapY;
            final double width = (1.0 - (gapX * 3.0)) / 2.0;
            // columnX = gapX + width + gapX. The middle row instead spans 1 - 2 * gapX in one
            // card. Both layouts in this builder place five photo cells.
            final double columnX = (gapX * 2.0) + width;

            // top
            layout.add(new Placement(new PhotoCell(), gapX, rowY, width, height));
            layout.add(new Placement(new PhotoCell(), columnX, rowY, width, height));

            // middle
            layout.add(new Placement(new PhotoCell(), gapX, rowY + height + gapY, 1.0 - (gapX * 2.0), height));

            // bottom
            layout.add(new Placement(new PhotoCell(), gapX, rowY + height + gapY + height + gapY, width, height));
            layout.add(new Placement(new PhotoCell(), columnX, rowY + height + gapY + height + gapY, width, height));

            layouts.add(layout);
        }

        {
            final Layout layout = new Layout(aspectRatio);

            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight
            ));

            final double startY = headerHeight + gapY;
            final double width = (1.0 - (gapX * 3.0)) / 2.0;
            final double columnX = (gapX * 2.0) + width;
            // startY2 is the top of the middle row. The tall right cell starting there covers two
            // row heights plus the gap between them.
            final double startY2 = startY + height + gapY;

            layout.add(new Placement(new PhotoCell(), gapX, startY, width, height));
            layout.add(new Placement(new PhotoCell(), columnX, startY, width, height));

            layout.add(new Placement(new PhotoCell(), gapX, startY2, width, height));
            // spans the middle and bottom row
            layout.add(new Placement(new PhotoCell(), columnX, startY2, width, height + gapY + height));

            // The bottom-left cell sits one row below startY2, beside the lower half of the tall
            // right cell.
            layout.add(new Placement(new PhotoCell(), gapX, startY2 + height + gapY, width, height));

            layouts.add(layout);
        }

        return layouts;
    }

    /**
     * Returns two layouts, each with six photo cells in three rows of two under the header. The
     * row positions and heights below are shared by both layouts.
     */
    private static List buildNineCards(Context paramContext, double aspectRatio, double gapX, String title)
    {
        List<Layout> layouts = new ArrayList();

        final double gapY = gapX * aspectRatio;
        final double coverHeight = 1.0 - (gapY * 3.0);
        final double headerHeight = gapY + (coverHeight / 8.0);
        // This uses the same row height formula as buildSixCards, so the third row ends at 1 -
        // gapY.
        final double height = (1.0 - headerHeight - (gapY * 4.0)) / 3.0;

        final Typeface bold = Typeface.DEFAULT_BOLD;

        // freeWidth is the width left after three horizontal gaps. Each row divides it between its
        // two cells: in halves for the first layout and in a 3:2 split for the second.
        final double freeWidth = 1.0 - (gapX * 3.0);
        final double width = freeWidth / 2.0;
        final double startY = headerHeight + gapY;
        // columnX is gapX + width + gapX, which equals 0.5 + gapX / 2: 0.51 for gapX 0.02.
        final double columnX = (gapX * 2.0) + width;
        final double startY2 = startY + height + gapY;
        // The third row starts one gap below the second row's bottom edge.
        final double startY3 = gapY + (startY2 + height);

        {
            final Layout layout = new Layout(aspectRatio);

            layout.add(new Placement(
                    new TextStyle(
                            title,
                            Color.WHITE,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight));

            // The first layout is a plain grid of equal halves, filled row by row with the left
            // cell before the right.
            layout.add(new Placement(new PhotoCell(), gapX, startY, width, height));
            layout.add(new Placement(new PhotoCell(), columnX, startY, width, height));
            layout.add(new Placement(new PhotoCell(), gapX, startY2, width, height));
            layout.add(new Placement(new PhotoCell(), columnX, startY2, width, height));
            layout.add(new Placement(new PhotoCell(), gapX, startY3, width, height));
            layout.add(new Placement(new PhotoCell(), columnX, startY3, width, height));

            layouts.add(layout);
        }

        {
            final Layout layout = new Layout(aspectRatio);

            // A text colour of -1 is the same packed ARGB int as the Color.WHITE used by the other
            // headers.
            layout.add(new Placement(
                    new TextStyle(
                            title,
                            -1,
                            22.0f,
                            bold,
                            Color.rgb(153, 0, 0),
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    ), 0.0, 0.0, 1.0, headerHeight));

            // columns split the free width 3:2, alternating per row
            final double unit = freeWidth / 5.0;
            final double wide = unit * 3.0;
            final double narrow = unit * 2.0;
            // wideRightX is where a narrow right cell starts after a wide left one. With gapX
            // 0.02, freeWidth 0.94 gives unit 0.188, wide 0.564 and narrow 0.376, so the narrow
            // cell runs from 0.604 to 0.98.
            final double wideRightX = (gapX * 2.0) + wide;

            layout.add(new Placement(new PhotoCell(), gapX, startY, wide, height));
            layout.add(new Placement(new PhotoCell(), wideRightX, startY, narrow, height));
            layout.add(new Placement(new PhotoCell(), gapX, startY2, narrow, height));
            // The middle row swaps the order: a narrow cell on the left, then a wide cell starting
            // at 2 * gapX + narrow (0.416 for gapX 0.02) and ending at 0.98.
            layout.add(new Placement(new PhotoCell(), (gapX * 2.0) + narrow, startY2, wide, height));
            layout.add(new Placement(new PhotoCell(), gapX, startY3, wide, height));
            layout.add(new Placement(new PhotoCell(), wideRightX, startY3, narrow, height));

            layouts.add(layout);
        }

        return layouts;
    }

    /**
     * all layouts for the given gap, each built for several aspect ratios
     */
    public static List createLayouts(Context context, double gapX, String title)
    {
        // Results are joined builder by builder, each at ratios 1, 0.75, 2/3, 4/3 and 1.5. Every
        // ratio adds 11 layouts, so the list ends with 55 entries, with the nine-card layouts
        // first and the title-split layouts last.
        List layouts = new ArrayList();
        // Ratios below 1 make gapY smaller than gapX and ratios above 1 make it larger. For
        // example, gapX 0.02 at 0.75 gives gapY 0.015.
        layouts.addAll(buildNineCards(context, 1.0, gapX, title));
        layouts.addAll(buildNineCards(context, 0.75, gapX, title));
        layouts.addAll(buildNineCards(context, 0.6666666666666666, gapX, title));
        layouts.addAll(buildNineCards(context, 1.3333333333333333, gapX, title));
        layouts.addAll(buildNineCards(context, 1.5, gapX, title));
        layouts.addAll(buildSixCards(context, 1.0, gapX, title));
        layouts.addAll(buildSixCards(context, 0.75, gapX, title));
        layouts.addAll(buildSixCards(context, 0.6666666666666666, gapX, title));
        layouts.addAll(buildSixCards(context, 1.3333333333333333, gapX, title));
        layouts.addAll(buildSixCards(context, 1.5, gapX, title));
        layouts.addAll(buildCompactCards(context, 1.0, gapX, title));
        layouts.addAll(buildCompactCards(context, 0.75, gapX, title));
        layouts.addAll(buildCompactCards(context, 0.6666666666666666, gapX, title));
        layouts.addAll(buildCompactCards(context, 1.3333333333333333, gapX, title));
        layouts.addAll(buildCompactCards(context, 1.5, gapX, title));
        layouts.addAll(buildThreeCardRows(context, 1.0, gapX, title));
        layouts.addAll(buildThreeCardRows(context, 0.75, gapX, title));
        layouts.addAll(buildThreeCardRows(context, 0.6666666666666666, gapX, title));
        layouts.addAll(buildThreeCardRows(context, 1.3333333333333333, gapX, title));
        layouts.addAll(buildThreeCardRows(context, 1.5, gapX, title));
        layouts.addAll(buildTitleGrid(context, 1.0, gapX, title));
        layouts.addAll(buildTitleGrid(context, 0.75, gapX, title));
        layouts.addAll(buildTitleGrid(context, 0.6666666666666666, gapX, title));
        layouts.addAll(buildTitleGrid(context, 1.3333333333333333, gapX, title));
        layouts.addAll(buildTitleGrid(context, 1.5, gapX, title));
        layouts.addAll(buildTitleSplit(context, 1.0, gapX, title));
        layouts.addAll(buildTitleSplit(context, 0.75, gapX, title));
        layouts.addAll(buildTitleSplit(context, 0.6666666666666666, gapX, title));
        layouts.addAll(buildTitleSplit(context, 1.3333333333333333, gapX, title));
        layouts.addAll(buildTitleSplit(context, 1.5, gapX, title));
        // Every builder receives the same gapX and title, so all headers in the returned list show
        // the same text.
        return layouts;
    }

}
