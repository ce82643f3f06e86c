/*
 * A themed text view that shows a time string pushed in an update bundle and logs its initialise
 * and recycle callbacks.
 */
package com.cmcm.style.video.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

/**
 * Shows the time text supplied in the update bundle.
 *
 */
public class TimeWidget extends ThemeTextView {

    public TimeWidget(Context context) {
        this(context, null);
    }

    public TimeWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onUpdate(Bundle values) {
        // The text changes only when the key is present; otherwise the current time text is kept.
        // A present key with a null value is passed to setText as it is.
        if (values.containsKey("key.date.settime")) {
            setText(values.getString("key.date.settime"));
        }
    }

    @Override
    public void onInitialize() {
        Log.e("DateWidget", "onInitialize");
    }

    @Override
    public void onRecycle() {
        Log.e("DateWidget", "onRecycle");
    }

}
