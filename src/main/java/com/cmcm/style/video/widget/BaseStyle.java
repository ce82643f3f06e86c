package com.cmcm.style.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root of a lock-screen style. The locker shows and hides the cover, moves the style to its mini
 * form at the top and back, and passes on the search bar and messages.
 */
public abstract class BaseStyle extends RelativeLayout {
    /**
     * Set while the style is moved to its mini form at the top.
     */
    protected boolean mTop;

    /**
     * This is the only constructor, so subclasses supply the ones that inflation calls.
     */
    public BaseStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract void preStartAnimation(boolean stateStart);

    protected abstract void onStartAnimation();

    protected abstract void onMove(boolean anim);

    protected abstract void onRestore(boolean anim);

    public abstract int getTopOffset();

    public abstract void adjustPositionBySearchBar(int searchBarHeight);

    public abstract void onMessageAdd(View messageView);

    public abstract void onMessageRemove(View messageView);

    public abstract void onMessageChange(int count);

    public void onCoverStartShow() {
        // The start state is set before the animation runs, so keep this order.
        preStartAnimation(true);
        onStartAnimation();
    }

    public void onCoverStopShow() {
    }

    /**
     * Moves the style to its mini form at the top.
     */
    public void moveToTop(boolean anim) {
        // mTop is set before onMove, so the subclass already sees the mini state.
        mTop = true;
        onMove(anim);
    }

    /**
     * Brings the style back from its mini form.
     */
    public void restoreFromTop(boolean anim) {
        // mTop is cleared before onRestore, so the subclass already sees the full state.
        mTop = false;
        onRestore(anim);
    }
}
