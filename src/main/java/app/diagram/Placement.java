package app.diagram;

/**
 * One cell of a Layout: its content and its rectangle in unit coordinates (fractions of the
 * collage's width and height). Compared by identity, as a map key of MediaEntry.
 */
public class Placement {

    private final Typed content;
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Placement(final Typed content, final double x, final double y, final double width,
                     final double height) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Typed getContent() {
        return content;
    }

    public double left() {
        return x;
    }

    public double top() {
        return y;
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }
}
