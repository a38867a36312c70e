/*
 * Holds the text settings for one placement: text, colour, size, typeface, background colour and
 * gravity. All of them are set once in the constructor and read back through getters.
 */
package app.diagram;

import android.graphics.Typeface;

public class TextStyle implements Typed {

    final String text;
    final int textColor;
    final float textSize;
    final Typeface typeface;
    final int backgroundColor;
    /**
     * gravity holds android.view.Gravity flags; LayoutFactory passes CENTER_HORIZONTAL |
     * CENTER_VERTICAL.
     */
    final int gravity;

    public TextStyle(
            final String paramText,
            final int paramTextColor,
            final float paramTextSize,
            final Typeface paramTypeface,
            final int paramBackgroundColor,
            final int paramGravity)
    {
        text = paramText;
        textColor = paramTextColor;
        textSize = paramTextSize;
        typeface = paramTypeface;
        backgroundColor = paramBackgroundColor;
        gravity = paramGravity;
    }

    public int getBackgroundColor()
    {
        return this.backgroundColor;
    }

    public int getGravity()
    {
        return this.gravity;
    }

    /**
     * This getter is package-private, unlike the others, so only code in app.diagram can read the
     * text.
     */
    String getText()
    {
        return this.text;
    }

    public int getTextColor()
    {
        return this.textColor;
    }

    public float getTextSize ()
    {
        return this.textSize;
    }

    public Typeface getTypeface()
    {
        return this.typeface;
    }

    @Override
    public int getType() {
        // Returns the fixed type code 2 that this class reports through Typed.
        return 2;
    }
}
