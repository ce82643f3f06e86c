// Stand-in (not served): ExoPlayer's media engine; decodes nothing.
package com.google.android.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's media engine (player, renderers and decoders), which is not served.
 * It decodes nothing: it opens the source, reads a first chunk (preparing, buffering, ready),
 * reads on while play-when-ready is set until the end (ended), stops reading when paused, reopens
 * at a position on seek (a position is that many bytes) and closes the source on release. States
 * and errors are reported on the main looper. Surface and volume are kept; nothing is drawn or
 * heard.
 */
public class MediaEngine {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private UriDataSource source;
    private Uri uri;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long seekPosition = -1;
    private Surface surface;
    private float volume = 1f;

    public MediaEngine(Listener listener) {
        this.listener = listener;
    }

    public void prepare(UriDataSource source, Uri uri) {
        this.source = source;
        this.uri = uri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "MediaEngine").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (lock) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            this.playWhenReady = playWhenReady;
            // Posted under the lock, so it cannot arrive after a state the reader reaches next.
            post(playWhenReady, state);
            lock.notifyAll();
        }
    }

    public void seekTo(long position) {
        synchronized (lock) {
            seekPosition = position;
            lock.notifyAll();
        }
    }

    public void release() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
    }

    public boolean getPlayWhenReady() {
        synchronized (lock) {
            return playWhenReady;
        }
    }

    public int getPlaybackState() {
        synchronized (lock) {
            return state;
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    private void play() {
        byte[] buffer = new byte[8192];
        long position = 0;
        try {
            report(STATE_PREPARING);
            while (position >= 0) {
                source.open(new DataSpec(uri, null, position, -1, 0));
                try {
                    report(STATE_BUFFERING);
                    position = readOn(buffer, source.read(buffer, 0, buffer.length));
                } finally {
                    source.close();
                }
            }
        } catch (final IOException e) {
            report(STATE_IDLE);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isReleased()) {
                        listener.onError(e);
                    }
                }
            });
        }
    }

    /**
     * Reads while play-when-ready is set; returns the position to reopen at after a seek, or -1
     * once released.
     */
    private long readOn(byte[] buffer, int read) throws IOException {
        report(read == -1 ? STATE_ENDED : STATE_READY);
        while (true) {
            synchronized (lock) {
                try {
                    while (!released && seekPosition < 0 && (!playWhenReady || state == STATE_ENDED)) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    return -1;
                }
                if (released) {
                    return -1;
                }
                if (seekPosition >= 0) {
                    long position = seekPosition;
                    seekPosition = -1;
                    return position;
                }
            }
            if (source.read(buffer, 0, buffer.length) == -1) {
                report(STATE_ENDED);
            }
        }
    }

    private boolean isReleased() {
        synchronized (lock) {
            return released;
        }
    }

    private void report(int newState) {
        boolean reportedPlayWhenReady;
        synchronized (lock) {
            state = newState;
            reportedPlayWhenReady = playWhenReady;
        }
        post(reportedPlayWhenReady, newState);
    }

    private void post(final boolean playWhenReady, final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isReleased()) {
                    listener.onStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
