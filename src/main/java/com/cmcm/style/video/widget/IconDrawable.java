/*
 * Draws one character, given as a code point, as text centred in the drawable's bounds, using the
 * colour and optional typeface set on the inherited paint. setIcon stores the glyph and sizes the
 * text, and onBoundsChange repeats the sizing so the glyph keeps filling new bounds. draw places
 * the glyph using the text bounds measured at that size. Until setIcon is called nothing is drawn,
 * and the intrinsic size stays as given to the constructor.
 */
package com.cmcm.style.video.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

public class IconDrawable extends PaintDrawable {

    /**
     * Bounds of the glyph at the current text size; draw reads it, so it has to be measured again
     * whenever the size changes.
     */
    private final Rect textBounds = new Rect();
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    private final int padding;

    public IconDrawable(int intrinsicWidth, int intrinsicHeight, int padding, int color) {
        this.intrinsicWidth = intrinsicWidth;
        this.intrinsicHeight = intrinsicHeight;
        this.padding = padding;

        getPaint().setColor(color);
    }

    private char[] iconChars;

    public void setIcon(int resid, Typeface typeface) {

        iconChars = Character.toChars(resid);

        if (typeface != null) {
            getPaint().setTypeface(typeface);
        }

        updateTextSize();

        invalidateSelf();
    }

    public void updateTextSize() {
        if (iconChars != null) {
            final Paint paint = getPaint();
            final Rect rect = getBounds();
            // Fits the glyph in the shorter side minus padding on both sides, e.g. 100x80 bounds
            // with padding 10 give a text size of 60.
            final float textSize = Math.min(rect.width(), rect.height()) - padding * 2;
            paint.setTextSize(textSize);
            paint.getTextBounds(iconChars, 0, iconChars.length, textBounds);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updateTextSize();

        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        if (iconChars != null) {
            final Rect rect = getBounds();
            // Moves the text so the centre of its measured bounds lands on the drawable's centre;
            // the baseline sits half the glyph height below the centre, rounded down by integer
            // division.
            canvas.drawText(iconChars, 0, iconChars.length,
                    rect.exactCenterX() - textBounds.exactCenterX(), rect.exactCenterY() + textBounds.height() / 2, getPaint());
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public Drawable mutate() {
        // Mutates this drawable in place, with its own copy of the paint, so the glyph, typeface
        // and size stay.
        return super.mutate();
    }
}
