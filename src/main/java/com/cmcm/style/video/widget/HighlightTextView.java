/*
 * Pulses the text's alpha between full and half while highlighted. It uses one animator, made on
 * the first start and reused after, and stopping always puts the text back to full alpha.
 */
package com.cmcm.style.video.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that pulses to draw the eye while highlighted.
 */
public class HighlightTextView extends TextView {
    private ObjectAnimator mHighlight;

    public HighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startHighlight() {
        // Built once and kept, so repeated starts reuse one animator instead of stacking new ones.
        if (mHighlight == null) {
            mHighlight = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.5f);
            mHighlight.setDuration(800);
            mHighlight.setRepeatMode(ValueAnimator.REVERSE);
            mHighlight.setRepeatCount(ValueAnimator.INFINITE);
        }
        // The started check makes a second start call do nothing rather than restart the pulse.
        if (!mHighlight.isStarted()) {
            mHighlight.start();
        }
    }

    public void stopHighlight() {
        if (mHighlight != null) {
            mHighlight.cancel();
        }
        // Alpha is reset even if the pulse never ran, since cancel leaves it wherever the pulse
        // stopped.
        setAlpha(1f);
    }
}
