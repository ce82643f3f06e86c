/*
 * Wraps a MediaEngine created with this object as its listener, so engine state changes and errors
 * come back through onStateChanged and onError and go out to every registered Listener. prepare
 * asks the RendererBuilder for a source. The builder calls onRenderers, which prepares the engine,
 * or onRenderersError, which reaches the listeners as an ordinary error. The video and audio flags
 * gate setSurface and setMute.
 */
package com.video.player;

import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer.MediaEngine;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays what a {@link RendererBuilder} builds on the media engine and reports its states
 * (1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended) to the listeners on the main thread.
 */
public class VideoPlayer implements MediaEngine.Listener {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Builds the source for the player and hands it on with {@link #onRenderers}, or reports
     * {@link #onRenderersError}.
     */
    public interface RendererBuilder {
        void buildRenderers(VideoPlayer player);

        void cancel();
    }

    private final RendererBuilder rendererBuilder;
    private final boolean renderVideo;
    private final boolean renderAudio;
    private final MediaEngine engine = new MediaEngine(this);
    /**
     * Copy-on-write, so a listener can be added or removed while a callback loop is running,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public VideoPlayer(RendererBuilder rendererBuilder, boolean renderVideo, boolean renderAudio) {
        this.rendererBuilder = rendererBuilder;
        this.renderVideo = renderVideo;
        this.renderAudio = renderAudio;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void prepare() {
        // Both builders shown call back before they return, so the engine is prepared, or the
        // error delivered, within this call.
        rendererBuilder.buildRenderers(this);
    }

    public void onRenderers(UriDataSource source, Uri uri) {
        engine.prepare(source, uri);
    }

    public void onRenderersError(Exception e) {
        onError(e);
    }

    public void setSurface(Surface surface) {
        if (renderVideo) {
            // With video rendering off, the surface is ignored.
            engine.setSurface(surface);
        }
    }

    public void setMute(boolean mute) {
        if (renderAudio) {
            // Mute sets volume to 0. Unmute sets it to 1, not to any earlier level.
            engine.setVolume(mute ? 0f : 1f);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        engine.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long position) {
        engine.seekTo(position);
    }

    public void release() {
        rendererBuilder.cancel();
        engine.release();
    }

    public boolean isPlaying() {
        // True only when playback is wanted and the state is ready; buffering or paused both give
        // false.
        return engine.getPlayWhenReady() && engine.getPlaybackState() == MediaEngine.STATE_READY;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onError(Exception e) {
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }
}
