/*
 * Shows a theme preview: the base activity sets up the screen, then this activity places the
 * style's video view inside a pager item and hands the item to the ThemeDetail. The activity
 * lifecycle drives the video: onResume starts or resumes it, onPause pauses it and onDestroy
 * releases it.
 */
package com.cmcm.style.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.plug.livescreensdk.widget.LiveScreenView;
import com.cmcm.style.video.model.Style;
import com.cmcm.style.video.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

import locker.theme.l400000042.R;

public class PreviewActivity extends ThemeBaseActivity {

    private LiveScreenView mLiveScreenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate, which sets the content view and mThemeDetail.
        initContentView();
    }

    private void initContentView() {
        ViewGroup content = (ViewGroup) LayoutInflater.from(PreviewActivity.this).inflate(R.layout.view_pager_item_1, null, false);
        View lockerContent = Style.getVideoLayout(PreviewActivity.this);
        // The cast requires Style.getVideoLayout to return a LiveScreenView.
        mLiveScreenView = (LiveScreenView) lockerContent;
        // Index 0 places the video beneath the item's other children.
        content.addView(lockerContent, 0);

        List<View> contentViews = new ArrayList<>(1);
        contentViews.add(content);
        mThemeDetail.setTheme(contentViews);
    }


    @Override
    protected String getShareUrl() {
        // The referrer's utm_source carries the theme tag from getVersionCode.
        return "https://play.google.com/store/apps/details?id=com.cmcm.locker&referrer=utm_source%3D"+getVersionCode();
    }

    @Override
    protected String getVersionCode() {
        return String.valueOf(PackageUtil.getThemeTag(StyleApplication.getInstance()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLiveScreenView.playOrResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLiveScreenView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLiveScreenView.release();
    }
}
