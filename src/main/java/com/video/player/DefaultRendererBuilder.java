package com.video.player;

import android.content.Context;
import android.net.Uri;

/**
 * Plays a plain progressive file (type 3) from any source that is not encrypted; other types are
 * reported as errors.
 */
public class DefaultRendererBuilder extends HttpRendererBuilder {
    public static final int TYPE_OTHER = 3;

    private final int type;

    public DefaultRendererBuilder(Context context, String userAgent, Uri uri, int type) {
        super(context, userAgent, uri, false);
        this.type = type;
    }

    @Override
    public void buildRenderers(VideoPlayer player) {
        if (type != TYPE_OTHER) {
            player.onRenderersError(new IllegalStateException("Unsupported type: " + type));
            return;
        }
        super.buildRenderers(player);
    }
}
