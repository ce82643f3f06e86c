/*
 * A themed text view that shows the second word of a temperature string pushed in an update
 * bundle, and reads a showDesc flag from its layout attributes.
 */
package com.cmcm.style.video.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.cmcm.style.video.ResourceIds;

/**
 * This widget shows the second space-separated part of the supplied
 * temperature text.
 *
 */
public class WeatherTextWidget extends ThemeTextView {

    private boolean mShowDesc;

    public WeatherTextWidget(Context context) {
        this(context, null);
    }

    public WeatherTextWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherTextWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            String className = WeatherTextWidget.class.getSimpleName();
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    (int[]) ResourceIds.Styleable.class.getField(className).get(null));
            // Defaults to true when the attribute is absent, but if the styleable lookup fails the
            // exception is printed and the flag keeps Java's default of false.
            mShowDesc = ta.getBoolean(ResourceIds.Styleable.class.getField(
                    className + "_showDesc").getInt(null), true);
            ta.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Bundle values) {
        if (values.containsKey("key.weather.settemperature")) {
            String temperature = values.getString("key.weather.settemperature");
            if (!TextUtils.isEmpty(temperature)) {
                // Splits on single spaces, so "21° Cloudy" shows "Cloudy"; a one-word string, or
                // two spaces in a row that leave an empty second part, keeps the current text.
                final String[] split = temperature.split(" ");
                if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
                    setText(split[1]);
                }
            }
        }
    }
}
