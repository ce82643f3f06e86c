/*
 * Callbacks, one per video playback state, from preparing through to released.
 */
package com.cmcm.plug.livescreensdk.player;

public interface VideoStateListener {
    void onPreparing();

    void onBuffering();

    void onPlaying();

    void onPaused();

    void onCompleted();

    void onReleased();
}
