/*
 * Shows the theme's pages and one apply control in a frame, and passes highlight calls on to that
 * control's HighlightTextView. Both views are looked up in onFinishInflate, so setTheme, the click
 * listener, the status and the highlight calls only work once inflation has finished.
 */
package com.cmcm.style.video.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cmcm.style.video.ThemeBaseActivity.LockerStatus;

import java.util.List;

import locker.theme.l400000042.R;

/**
 * The theme's detail screen: its pages over a blurred background, and the apply button whose
 * word follows the locker's state.
 */
public class ThemeDetail extends FrameLayout {
    private ViewGroup mPages;
    private HighlightTextView mControl;

    public ThemeDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both ids must be in the inflated layout: a missing one leaves its field null, and later
        // calls on it throw.
        mPages = findViewById(R.id.theme_pages);
        mControl = findViewById(R.id.theme_controll);
    }

    public void setTheme(List<View> pages) {
        // Earlier pages are removed first, so each call replaces the pages rather than adding to
        // them. An empty list leaves no pages.
        mPages.removeAllViews();
        for (View page : pages) {
            mPages.addView(page);
        }
    }

    public void setOnThemeClickListener(OnClickListener listener) {
        mControl.setOnClickListener(listener);
    }

    public void setLockerStatus(LockerStatus status) {
        // Only CanApply and NeedUpdate have their own wording; any other status gets the
        // install-locker text.
        switch (status) {
            case CanApply:
                mControl.setText(R.string.theme_apply);
                break;
            case NeedUpdate:
                mControl.setText(R.string.theme_update_locker);
                break;
            default:
                mControl.setText(R.string.theme_install_locker);
                break;
        }
    }

    public void setBlurBackground(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    public void startHighlight() {
        mControl.startHighlight();
    }

    public void stopHighlight() {
        mControl.stopHighlight();
    }
}
