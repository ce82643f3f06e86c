/*
 * Implements the IPlugin contract for this style: layout requests pass through to Style, and fixed
 * values are reported for plugin version 1 and the weather goto type.
 */
package com.cmcm.style.video;

import android.content.Context;
import android.view.View;

import com.cmcm.style.video.model.GotoType;
import com.cmcm.style.video.model.IPlugin;
import com.cmcm.style.video.model.Style;

public class StylePlugin implements IPlugin{

    private static final int PLUGIN_VERSION = 1;
    private static final int GOTO_TYPE = GotoType.GOTO_WEATHER;

    @Override
    public String getStyleLayout() {
        return Style.getLayout();
    }

    @Override
    public int getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public int getGotoType() {
        return GOTO_TYPE;
    }

    /**
     * Returns the same view that PreviewActivity casts to LiveScreenView.
     */
    @Override
    public View getVideoLayout(Context context) {
        return Style.getVideoLayout(context);
    }
}
