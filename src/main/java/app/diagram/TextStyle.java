package app.diagram;

import android.graphics.Typeface;

/**
 * All fields are final and set only in the constructor, so a style never changes after it is
 * created.
 */
public class TextStyle implements Typed {

    final String text;
    final int maxLines;
    final float textSize;
    final Typeface typeface;
    final int textColor;
    final int gravity;

    public TextStyle(
            final String paramText,
            final int paramMaxLines,
            final float paramTextSize,
            final Typeface paramTypeface,
            final int paramTextColor,
            final int paramGravity)
    {
        text = paramText;
        maxLines = paramMaxLines;
        textSize = paramTextSize;
        typeface = paramTypeface;
        textColor = paramTextColor;
        gravity = paramGravity;
    }

    public int getTextColor()
    {
        return this.textColor;
    }

    public int getGravity()
    {
        return this.gravity;
    }

    String getText()
    {
        return this.text;
    }

    public int getMaxLines()
    {
        return this.maxLines;
    }

    public float getTextSize ()
    {
        return this.textSize;
    }

    public Typeface getTypeface()
    {
        return this.typeface;
    }

    /**
     * Every TextStyle returns the same value 2 here, whatever its content.
     */
    @Override
    public int getType() {
        return 2;
    }
}
