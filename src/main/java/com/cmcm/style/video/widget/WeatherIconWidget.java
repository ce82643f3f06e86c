/*
 * An image view that shows a weather icon given as a number in an update bundle. The number is
 * first tried as a drawable resource id. When no such resource exists and iconSet is 1, it is
 * drawn instead as a font glyph through a shared IconDrawable. The constructor builds that
 * drawable from standard view attributes only for icon set 1, so for any other set a missing
 * resource leaves no image.
 */
package com.cmcm.style.video.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cmcm.style.video.ResourceIds;
import com.cmcm.style.video.model.IBaseWidget;
import com.cmcm.style.video.util.TypefaceCache;

/**
 * This widget shows the current weather icon.
 *
 */
public class WeatherIconWidget extends ImageView implements IBaseWidget {

    /**
     * Order matters: obtainStyledAttributes needs ascending attribute ids, and the constructor
     * reads these by index 0 to 7.
     */
    private static int[] styleAttrs = new int[]{
            android.R.attr.padding,
            android.R.attr.layout_width,
            android.R.attr.layout_height,
            android.R.attr.shadowColor,
            android.R.attr.shadowDx,
            android.R.attr.shadowDy,
            android.R.attr.shadowRadius,
            android.R.attr.color
    };

    private final Typeface iconTypeface;
    /**
     * One drawable reused for every glyph; each setIcon call changes its character in place.
     */
    private final IconDrawable fallbackIcon;
    private final int iconSet;

    public int getIconSet() {
        return iconSet;
    }

    public WeatherIconWidget(Context context) {
        this(context, null);
    }

    public WeatherIconWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherIconWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int iconSet = 0;
        try {
            String className = WeatherIconWidget.class.getSimpleName();
            // Reads iconSet by name on ResourceIds.Styleable; a missing field or any failure
            // leaves it 0, which turns the glyph fallback off.
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    (int[]) ResourceIds.Styleable.class.getField(className).get(null));
            iconSet = ta.getInt(ResourceIds.Styleable.class.getField(
                    className + "_iconSet").getInt(null), 0);
            ta.recycle();
        } catch (NoSuchFieldException e) {
        } catch (Throwable e) {
        }
        this.iconSet = iconSet;

        if (this.iconSet == 1) {
            final TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs);
            // -1 is kept as the intrinsic size when width or height is not a plain dimension
            // (missing, match_parent -1 or wrap_content -2).
            final int width = Math.max(ta.getLayoutDimension(1, -1), -1);
            final int height = Math.max(ta.getLayoutDimension(2, -1), -1);
            final int padding = ta.getDimensionPixelSize(0, 0);
            final int shadowColor = ta.getColor(3, Color.BLACK);
            final float shadowDx = ta.getFloat(4, 0);
            final float shadowDy = ta.getFloat(5, 0);
            final float shadowRadius = ta.getFloat(6, 0);
            final int color = ta.getColor(7, Color.WHITE);
            ta.recycle();
            fallbackIcon = new IconDrawable(width, height, padding, color);
            final Paint paint = fallbackIcon.getPaint();
            // Shadow colour defaults to black and text colour to white; the shadow is added only
            // when a non-zero radius is given.
            if (shadowRadius != 0) {
                paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }

            // The glyph typeface is fetched from TypefaceCache by asset path.
            iconTypeface = TypefaceCache.getTypeface(context, "fonts/cmnow_weather_font_custom.ttf");
        } else {
            fallbackIcon = null;
            iconTypeface = null;
        }
    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onRecycle() {

    }

    @Override
    public void onUpdate(Bundle values) {
        // -1 marks a missing key, so that value never reaches setIcon.
        int resid = values.getInt("key.weather.seticon", -1);
        if (resid != -1) {
            setIcon(resid);
        }
    }

    public void setIcon(int resid) {
        Drawable drawable = null;
        try {
            // An unknown id throws Resources.NotFoundException and switches to the glyph, using
            // the id as a code point; with no fallback, or on any other failure, drawable stays
            // null and the image is cleared.
            drawable = getResources().getDrawable(resid);
        } catch (Resources.NotFoundException e) {
            if (fallbackIcon != null) {
                fallbackIcon.setIcon(resid, iconTypeface);
                drawable = fallbackIcon;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        setImageDrawable(drawable);
    }
}
