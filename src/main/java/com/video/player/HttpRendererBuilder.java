/*
 * On each prepare this builds a RoutingDataSource with a fresh CacheConfig made from the full URI
 * string, then hands it to the player with the URI. cancel does nothing.
 */
package com.video.player;

import android.content.Context;
import android.net.Uri;

import com.lorrivel.media.CacheConfig;
import com.lorrivel.source.RoutingDataSource;

/**
 * Reads the URI through a {@link RoutingDataSource}, which caches network bodies; {@code encrypted}
 * decrypts the http body.
 */
public class HttpRendererBuilder implements VideoPlayer.RendererBuilder {
    /**
     * Protected so DefaultRendererBuilder can check the URI's path against the files dir before
     * falling back here.
     */
    protected final Context context;
    private final String userAgent;
    protected final Uri uri;
    private final boolean encrypted;

    public HttpRendererBuilder(Context context, String userAgent, Uri uri, boolean encrypted) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.encrypted = encrypted;
    }

    @Override
    public void buildRenderers(VideoPlayer player) {
        // A new CacheConfig is made on each call, so two prepares never share one cache entry.
        player.onRenderers(new RoutingDataSource(context, null, userAgent,
                new CacheConfig(uri.toString()), encrypted), uri);
    }

    @Override
    public void cancel() {
    }
}
