/*
 * A TextView whose font and vertical alignment can be set from layout attributes, and which can
 * cut its text out of its background. The constructor reads the attributes. onMeasure works out a
 * vertical shift that onDraw applies around the normal text drawing. updateBackground rebuilds the
 * background whenever the size or text changes. The IBaseWidget callbacks do nothing here and are
 * overridden by subclasses.
 */
package com.cmcm.style.video.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.cmcm.style.video.ResourceIds;
import com.cmcm.style.video.model.IBaseWidget;
import com.cmcm.style.video.util.TypefaceCache;

public class ThemeTextView extends TextView implements IBaseWidget {

    /**
     * The background as first found, kept so each rebuild starts from it rather than from the
     * cut-out bitmap set last time.
     */
    private Drawable mBackground;
    /**
     * Created once from a copy of the text paint; DST_OUT makes drawing onto the background erase
     * it wherever the drawn pixels are opaque.
     */
    private Paint mErasePaint;

    /**
     * Adjust the text in center. Most of the fonts have a
     * characteristic that letters like 'g', 'f' will exceed down the
     * bottom line when the font was made largely, thus the text middle
     * line should be higher than the view center.
     */
    private Rect mTextRect = null;
    private boolean mFixAlign;
    /**
     * Vertical shift in pixels from onMeasure, used by onDraw; zero means no shift.
     */
    private float mOffsetY;

    public ThemeTextView(Context context) {
        this(context, null);
    }

    public ThemeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try {
            // Attributes are looked up by name on ResourceIds.Styleable using this class's name,
            // so subclasses read the same ThemeTextView attributes; if a field is missing or
            // anything throws, no font is set and the alignment option stays off.
            String className = ThemeTextView.class.getSimpleName();
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    (int[]) ResourceIds.Styleable.class.getField(className).get(null));
            String fontPath = ta.getString(ResourceIds.Styleable.class.getField(
                    className + "_fontPath").getInt(null));
            mFixAlign = ta.getBoolean(ResourceIds.Styleable.class.getField(
                    className + "_fixAlign").getInt(null), false);

            ta.recycle();

            if (fontPath != null) {
                setTypeface(fontPath);
            }
        } catch (NoSuchFieldException e) {
        } catch (Throwable e) {
        }
    }

    public Typeface loadTypeface(String name) {
        return TypefaceCache.getTypeface(getContext(), name);
    }

    public void setTypeface(String name) {
        setTypeface(loadTypeface(name));
    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onRecycle() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shift wraps only the TextView drawing and is undone afterwards, so later drawing on
        // the same canvas is not moved.
        if (mOffsetY != 0) {
            canvas.translate(0, mOffsetY);
        }
        super.onDraw(canvas);
        if (mOffsetY != 0) {
            canvas.translate(0, -mOffsetY);
        }
    }

    @Override
    public void onUpdate(Bundle values) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Applies only with the alignment option on and vertically centred gravity; every other
        // case falls through and resets the shift to zero.
        if (mFixAlign && (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) ==
                Gravity.CENTER_VERTICAL) {
            Paint p = getPaint();
            final CharSequence seq = p == null ? null : getText();
            if (seq != null) {
                final Rect r;
                if (mTextRect == null) {
                    r = mTextRect = new Rect();
                } else {
                    r = mTextRect;
                }

                final int height = getMeasuredHeight();
                float baseline = getLineBounds(0, r);
                p.getTextBounds(seq.toString(), 0, seq.length(), r);
                // offset is the space above the glyph top and offsetLimit the space below the
                // baseline; when the first is larger the text moves up by half the difference.
                // Example: height 100, baseline 80, glyph height 40 give 40 and 20, so offsetY is
                // -10 and both gaps become 30.
                float offset = baseline - r.height();

                final float offsetLimit = height - baseline;
                float offsetY = 0;
                if (offset > offsetLimit) {

                    // Calculating an even position in the full area.
                    offsetY = (offsetLimit - offset) / 2;
                }

                mOffsetY = offsetY;
                return;
            }
        }

        mOffsetY = 0;
    }

    /**
     * When the text color is transparent, cuts the shape of the text out
     * of the background so that the text shows through it.
     * The logic is:
     * 1. Draw the background into a bitmap.
     * 2. Draw the view with black text and no background into a second
     *    bitmap.
     * 3. Draw the second bitmap onto the first one with DST_OUT and use
     *    the result as the new background.
     */
    protected void updateBackground() {
        final int width = getWidth();
        final int height = getHeight();
        // Runs only for a laid-out view whose text colour is fully transparent (0); otherwise the
        // background is left as it is.
        if (width <= 0 || height <= 0 || getCurrentTextColor() != 0) {
            return;
        }

        if (mBackground == null) {
            mBackground = getBackground();
        }

        if (mBackground != null) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mBackground.setBounds(0, 0, width, height);
                mBackground.draw(canvas);
                Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // With no background and opaque black text, this drawing holds only the text
                // shapes, and their alpha decides what DST_OUT erases.
                setBackgroundDrawable(null);
                setTextColor(0xff000000);
                draw(new Canvas(textBitmap));
                if (mErasePaint == null) {
                    mErasePaint = new Paint(getPaint());
                    mErasePaint.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.DST_OUT));
                }
                canvas.drawBitmap(textBitmap, 0, 0, mErasePaint);
                setBackgroundDrawable(new BitmapDrawable(
                        getResources(), bitmap));

                // Restores the transparent colour so the text itself stays invisible and only the
                // cut in the background shows it.
                setTextColor(0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The cut-out bitmap matches one size and one text, so it is rebuilt here and on every
        // text change.
        updateBackground();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                    int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateBackground();
    }
}
