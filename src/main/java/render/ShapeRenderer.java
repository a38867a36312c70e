/*
 * Turns a data set's entries into bars, writing two corner points per bar into the float buffer
 * inherited from VertexBuffer. draw walks the entries and skips null ones. For each entry it
 * writes either one bar from zero to the value, or, when stacking is on and the entry has stack
 * values, one bar per stack segment. Y values are multiplied by scaleY, and the write position is
 * rewound once drawing is done. setReversed swaps which corner gets the higher value, and
 * lineWidth sets the bar width.
 */
package render;

import chart.data.DataPoint;
import chart.dataset.StyledDataSet;

public class ShapeRenderer extends VertexBuffer {

    protected int segments = 0;
    protected int segmentCount;

    protected boolean reversed = false;
    protected boolean stacked;

    /**
     * With the default width of 1, a bar at x spans from x - 0.5 to x + 0.5.
     */
    protected float lineWidth = 1;

    public ShapeRenderer(int capacity, int segmentCount, boolean stacked)
    {
        super(capacity);

        this.segmentCount = segmentCount;
        this.stacked = stacked;
    }

    /**
     * Writes the two corners (x1, y1) and (x2, y2) of a bar into the buffer
     */
    protected void addQuad(float x1, float y1, float x2, float y2)
    {
        // Each call writes four floats from position onward. The buffer must have room for four
        // floats per bar written, or the write throws ArrayIndexOutOfBoundsException.
        float[] vertex = this.buffer;
        int idx = this.position;

        vertex[idx] = x1;
        vertex[idx + 1] = y1;
        vertex[idx + 2] = x2;

        vertex[idx + 3] = y2;

        // Advancing by four floats places the next bar directly after this one.
        this.position += 2 * 2;
    }

    /**
     * draw a series of bars
     * @param style the shape style
     */
    public void draw(StyledDataSet style)
    {
        // the first entry
        int start = 0;
        // the last entry
        float numEntries = style.getFillColor() * this.scaleX;

        // bars are centered on their x coordinate, so shift left and right by half the width
        float top = this.lineWidth/2.0f;
        float bottom = -this.lineWidth/2.0f;

        for(int i = start; i < numEntries; i++) {

            // get entry at index i from the style
            DataPoint entry = (DataPoint)style.getEntryForIndex(i);

            if(entry == null)
                continue;

            // get x,y coordinates of the bar entry
            float x = entry.getX();
            float y = entry.getY();

            float[] stack = entry.getStackValues();

            if(!stacked || stack == null)
            {
                float low = x + bottom;
                float high = x + top;

                float p1, p2;

                if (reversed) {
                    p1 = y <= 0 ? y : 0;
                    p2 = y >= 0 ? y : 0;
                } else {
                    // Without reversal, p1 takes the value if it is positive and p2 takes it if it
                    // is negative; the other end stays at 0. For example, y = 3 gives p1 = 3 and
                    // p2 = 0, while y = -2 gives p1 = 0 and p2 = -2.
                    p1 = y >= 0 ? y : 0;
                    p2 = y <= 0 ? y : 0;
                }

                // Only the non-zero end needs scaling. With scaleY 2, y = -2 becomes a bar from 0
                // to -4. If y is 0, both ends stay 0 and the bar has zero height.
                if (p1 != 0)
                    p1 *= this.scaleY;
                else
                    p2 *= this.scaleY;

                addQuad(low, p1, high, p2);
            }
            else
            {
                float totalPos = 0.0f;
                // Negative segments are laid from the lowest point upward toward zero, while
                // positive segments grow up from zero. For example, if totalNeg starts at -5,
                // stack {2, -1, 3, -4} yields the segments 0 to 2, -5 to -4, 2 to 5 and -4 to 0.
                float totalNeg = -entry.getNegativeSum();
                float pos;
                float neg;

                for(int k = 0; k < stack.length; k++)
                {
                    float value = stack[k];

                    if (value == 0.0f && (totalPos == 0.0f || totalNeg == 0.0f))
                    {
                        // Take care of the situation of a 0.0 value, which overlaps a non-zero bar
                        pos = value;
                        neg = value;
                    }
                    else if (value >= 0.0f)
                    {
                        // A zero value that reaches this branch has both running totals non-zero,
                        // so it becomes a zero-height segment at totalPos.
                        pos = totalPos + value;
                        neg = totalPos;
                        totalPos = pos;
                    }
                    else
                    {
                        neg = totalNeg;
                        pos = totalNeg + Math.abs(value);
                        totalNeg = pos;
                    }

                    float low = x + bottom;
                    float high = x + top;

                    float p1; // top
                    float p2; // bottom

                    if (reversed) {
                        p1 = neg <= pos ? neg : pos;
                        p2 = neg >= pos ? neg : pos;
                    } else {
                        // Without reversal, p1 gets the larger of the two ends. Reversal gives p1
                        // the smaller end instead.
                        p1 = neg >= pos ? neg : pos;
                        p2 = neg <= pos ? neg : pos;
                    }

                    // Both ends are scaled here, because a stacked segment can start away from
                    // zero.
                    p1 *= this.scaleY;
                    p2 *= this.scaleY;
                    addQuad(low, p1, high, p2);
                }
            }
        }

        // Resets position to 0, so the next draw writes its bars from the start of the buffer
        // again.
        this.rewind();
    }

    public void setLineWidth(float width)
    {
        this.lineWidth = width;
    }

    public void setSegments(int segments)
    {
        this.segments = segments;
    }

    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }
}
