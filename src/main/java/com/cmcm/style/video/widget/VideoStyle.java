/*
 * Controls how the main content view appears and moves inside this style view, driven by callbacks
 * from BaseStyle. The content is hidden after inflation and when the cover stops showing, then
 * revealed by a delayed scale, fade and slide when the style starts and mTop is false. onMove
 * shrinks the content to half size and onRestore grows it back, with zero durations and delays
 * when no animation is wanted. mStartAnimSet is kept so a pending reveal can be cancelled before
 * another animation runs.
 */
package com.cmcm.style.video.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.cmcm.style.video.util.DeviceInfo;
import locker.theme.l400000042.R;

public class VideoStyle extends BaseStyle {
    private static final String TAG = "SummerStyleTag";
    private Context mContext;
    private View mMainContent;
    private AnimatorSet mStartAnimSet;

    public VideoStyle(Context context) {
        this(context, null);
    }

    public VideoStyle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain a view with this id; the other methods use mMainContent without
        // a null check.
        mMainContent = findViewById(R.id.mainContent);
        hideView();
    }

    private void hideView() {
        mMainContent.setVisibility(INVISIBLE);
    }

    @Override
    protected void preStartAnimation(boolean stateStart) {
        // Sets the slide's start 1dp above rest; the translation animator in getMainContentAnim
        // moves it from here to 1dp below.
        mMainContent.setTranslationY(-DeviceInfo.dpToPx(mContext , 1.0f));
    }

    @Override
    protected void onStartAnimation() {
        Log.e("BaseStyle", "onStartAnimation mTop " + mTop);
        if(!mTop) {
            if (mStartAnimSet != null && mStartAnimSet.isRunning()) {
                mStartAnimSet.cancel();
            }

            // A new set is built on each call, after any running one is cancelled; the content
            // starts moving after 420 ms.
            mStartAnimSet = new AnimatorSet();
            Animator mainAnim = getMainContentAnim();
            mainAnim.setStartDelay(300 + 120);
            mStartAnimSet.playTogether(mainAnim);
            mStartAnimSet.start();
        }
    }

    /**
     * Scales from 0.6 to 1 and fades in over 300 ms with a slight overshoot, while from 200 ms a
     * second animator moves translationY from its current value to 1dp over 380 ms.
     */
    private Animator getMainContentAnim() {

        AnimatorSet animSet = new AnimatorSet();

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1.0f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.0f);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1.0f);
        ObjectAnimator mainScaleAnim = ObjectAnimator.ofPropertyValuesHolder(mMainContent, scaleX, scaleY, alpha);
        mainScaleAnim.setDuration(300);
        mainScaleAnim.setInterpolator(new OvershootInterpolator(1.0f));
        mainScaleAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The content may still be INVISIBLE from hideView, so it is shown only when the
                // animation actually begins, after its delays.
                mMainContent.setVisibility(View.VISIBLE);
            }
        });

        ObjectAnimator transAnim = ObjectAnimator.ofFloat(mMainContent , "translationY" , DeviceInfo.dpToPx(mContext, 1.0f));
        transAnim.setStartDelay(200);
        transAnim.setDuration(380);

        animSet.playTogether(mainScaleAnim , transAnim);

        return animSet;
    }

    @Override
    public void onCoverStartShow() {
        super.onCoverStartShow();
    }

    @Override
    public void onCoverStopShow() {
        super.onCoverStopShow();
        Log.e("BaseStyle", "onCoverStopShow");
        // Only the non-top position hides the content, matching onStartAnimation, which reveals it
        // only in that case.
        if(!mTop) {
            hideView();//隐藏操作
        }
    }

    @Override
    protected void onMove(boolean anim) {
        // Cancels a reveal that is pending or running so it does not scale the content back to
        // full size while it shrinks.
        if (mStartAnimSet != null && mStartAnimSet.isRunning()) {
            mStartAnimSet.cancel();
        }
        Log.e("BaseStyle", "onMove anim " + anim);

        AnimatorSet animSet = new AnimatorSet();

        Animator mainAnim = getMainContentChangeAnim(true, anim);
        // With animation the shrink waits 400 ms and takes 350 ms; without it both are zero, so
        // the content jumps straight to half size.
        mainAnim.setStartDelay(anim ? 300 + 100 : 0);
        animSet.playTogether(mainAnim);

        animSet.start();
    }

    /**
     * Builds a scale animation of the content: to half size when toMiniStyle is true, back to full
     * size otherwise, which waits 470 ms when animated. Either one makes the content visible when
     * it starts.
     */
    private Animator getMainContentChangeAnim(boolean toMiniStyle, boolean anim) {
        AnimatorSet animSet = new AnimatorSet();
        if (toMiniStyle) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1, 0.5f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1, 0.5f);
            ObjectAnimator mainScaleAnim = ObjectAnimator.ofPropertyValuesHolder(mMainContent, scaleX, scaleY);
            mainScaleAnim.setDuration(anim ? 350 : 0);
            mainScaleAnim.setInterpolator(null);
            mainScaleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mMainContent.setVisibility(VISIBLE);
                }
            });
            animSet.playTogether(mainScaleAnim);
        } else {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f);
            ObjectAnimator mainScaleAnim = ObjectAnimator.ofPropertyValuesHolder(mMainContent, scaleX, scaleY);
            mainScaleAnim.setDuration(anim ? 350 : 0);
            mainScaleAnim.setStartDelay(anim ? 120 + 350 : 0);
            mainScaleAnim.setInterpolator(null);
            mainScaleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mMainContent.setVisibility(VISIBLE);
                }
            });
            animSet.playTogether(mainScaleAnim);
        }

        return animSet;
    }

    @Override
    protected void onRestore(boolean anim) {
        Log.e("BaseStyle", "onRestore anim " + anim);
        AnimatorSet animSet = new AnimatorSet();
        Animator mainAnim = getMainContentChangeAnim(false, anim);
        animSet.playTogether(mainAnim);
        animSet.start();
    }

    @Override
    public int getTopOffset() {
        // The dimension is read in pixels and truncated toward zero by the int cast.
        return (int)mContext.getResources().getDimension(R.dimen.style_pass_widget_by_searchbar);
    }

    @Override
    public void adjustPositionBySearchBar(int searchBarHeight) {
        // Assumes RelativeLayout params, as any other type throws ClassCastException; only the
        // non-top position is pushed down by the search bar height.
        if(!mTop) {
            Log.e("BaseStyle", "adjustPositionBySearchBar searchBarHeight " + searchBarHeight);
            ((RelativeLayout.LayoutParams)getLayoutParams()).topMargin = searchBarHeight;
        }
    }
    /**
     * The message callbacks have no effect in this style.
     */
    @Override
    public void onMessageAdd(View messageView) {

    }

    @Override
    public void onMessageRemove(View messageView) {

    }

    @Override
    public void onMessageChange(int count) {

    }
}
