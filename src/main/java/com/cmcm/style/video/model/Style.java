package com.cmcm.style.video.model;

import android.content.Context;
import android.view.View;

import com.cmcm.plug.livescreensdk.widget.LiveScreenView;

import locker.theme.l400000042.R;

/**
 * This theme's style: the layout the locker inflates and the looping video under it.
 */
public class Style {

    public static String getLayout() {
        // This is a resource name, not an id, and the caller resolves it.
        return "layout_style";
    }

    public static View getVideoLayout(Context context) {
        LiveScreenView view = new LiveScreenView(context);
        view.setPlayUrl(context.getString(R.string.video_url));
        // Repeat play keeps the video from ending under the lock screen.
        view.setRepeatPlay(true);
        return view;
    }
}
