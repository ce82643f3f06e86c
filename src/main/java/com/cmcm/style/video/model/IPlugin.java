package com.cmcm.style.video.model;

import android.content.Context;
import android.view.View;

/**
 * What the locker asks of a style plug-in.
 */
public interface IPlugin {
    /**
     * This is a layout resource name, which the host resolves with getIdentifier.
     */
    String getStyleLayout();

    int getPluginVersion();

    int getGotoType();

    View getVideoLayout(Context context);
}
