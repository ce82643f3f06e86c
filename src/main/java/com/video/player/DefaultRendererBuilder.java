package com.video.player;

import android.content.Context;
import android.net.Uri;

import com.lorrivel.source.EncryptedFileDataSource;

import java.io.File;

/**
 * Plays a plain progressive file (type 3); other types are reported as errors. The cache's copy (a
 * file in the app's files dir) holds the served encrypted bytes and is decrypted as it is read;
 * any other source is read as it is.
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
        // Only type 3 is built. Other types go to onRenderersError, and nothing is prepared.
        if (type != TYPE_OTHER) {
            player.onRenderersError(new IllegalStateException("Unsupported type: " + type));
            return;
        }
        String path = uri.getPath();
        // Only a file directly in the files dir counts as the cache's copy. Anything else goes to
        // the parent with decryption off.
        if (path != null && context.getFilesDir().equals(new File(path).getParentFile())) {
            player.onRenderers(new EncryptedFileDataSource(null), uri);
            return;
        }
        super.buildRenderers(player);
    }
}
