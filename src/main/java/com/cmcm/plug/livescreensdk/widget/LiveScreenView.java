/*
 * Plays a video onto a TextureView inflated from the host package's layout, building a new
 * VideoPlayer on each play() from the URL given by setPlayUrl. The surface callbacks and the
 * mIsActive flag decide when playback starts: play() may run before the texture exists, and
 * onSurfaceTextureAvailable then replays with the real surface. Player state changes go to an
 * optional VideoStateListener. When playback ends, the view can loop, switching to a cached local
 * copy once CacheFiles has one. isInit tracks whether a live player exists, so playOrResume can
 * choose between rebuilding and resuming.
 */
package com.cmcm.plug.livescreensdk.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.cmcm.plug.livescreensdk.base.AppContext;
import com.cmcm.plug.livescreensdk.player.VideoStateListener;
import com.cmcm.plug.livescreensdk.util.CacheFiles;
import com.google.android.exoplayer.MediaEngine;
import com.google.android.exoplayer.util.Util;
import com.video.player.DefaultRendererBuilder;
import com.video.player.HttpRendererBuilder;
import com.video.player.VideoPlayer;

import java.io.File;

public class LiveScreenView extends RelativeLayout implements TextureView.SurfaceTextureListener, VideoPlayer.Listener {
    private static final String TAG = "LiveScreenView";
    private Surface mSurface;
    private TextureView mTextureView;
    private View mRootView;
    private VideoPlayer mExoPlayer;
    private boolean isMute;
    private String mUrl;
    private boolean isRepeat;
    private VideoStateListener mVideoStateListener;
    //外部设置是否激活展示，默认未激活
    private boolean mIsActive;
    private boolean isInit;

    public LiveScreenView(Context context) {
        this(context, null);}

    public LiveScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);}

    public LiveScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Resources are looked up by name in the host package, so the layout must define
     * "layout_video_view" with a "texture_view" child. Attaching AppContext here lets CacheFiles
     * resolve the files directory when getPlayUrl runs.
     */
    private void init() {
        mRootView = inflate(getContext(), getResource("layout", "layout_video_view"), this);
        mTextureView = mRootView.findViewById(getResource("id", "texture_view"));
        mTextureView.setSurfaceTextureListener(this);
        AppContext.attach(getContext());
    }


    /**
     * Returns -1 for an empty name; getIdentifier yields 0 for a name that does not exist.
     */
    private int getResource(String type, String name) {
        int id = -1;
        if (!TextUtils.isEmpty(name)) {
            id = getResources().getIdentifier(name, type, getContext().getPackageName());
        }
        return id;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Releases the wrapper around an earlier texture before wrapping the new one.
        if (mSurface != null)
            mSurface.release();
        mSurface = new Surface(surface);
        // Covers play() having run while the surface was missing or already released; the player
        // is rebuilt here so it gets the new surface.
        if (mIsActive){
            play();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mSurface != null) {
            mSurface.release();
        }
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }
        // The released player is no longer init, so playOrResume builds a new one.
        isInit = false;
        // Returning true tells the TextureView that it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Takes effect at once on a live player, and prepare reapplies it to any later player.
     */
    public void setMute(boolean flag) {
        isMute = flag;
        if (mExoPlayer != null)
            mExoPlayer.setMute(isMute);
    }

    /**
     * Read only when playback reaches STATE_ENDED.
     */
    public void setRepeatPlay(boolean flag) {
        isRepeat = flag;
    }


    /**
     * Builds a fresh player each time, releasing any previous one; it starts paused and muted as
     * isMute says.
     */
    private void prepare(String url) {
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }
        mExoPlayer = new VideoPlayer(getVideoRenderBuilder(url), true, true);
        mExoPlayer.addListener(this);
        mExoPlayer.prepare();
        mExoPlayer.setSurface(mSurface);
        mExoPlayer.setMute(isMute);
        mExoPlayer.setPlayWhenReady(false);
        isInit = true;

    }

    private String getPlayUrl(String url) {
        String playUrlString = url;
        if (TextUtils.isEmpty(playUrlString)) {
            Log.i(TAG, "url is empty");
            playUrlString  = "";
        } else if (playUrlString.startsWith("http")) {
            String filePath = CacheFiles.getLocalPath(playUrlString);
            File file = new File(filePath);
            if (file.exists()) {
                playUrlString = filePath;
            }
        }
        return playUrlString;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case MediaEngine.STATE_ENDED:
                text += "ended";
                if(mVideoStateListener != null){
                    mVideoStateListener.onCompleted();
                }
                // A changed URL means a cached copy appeared during playback, so mUrl switches to
                // the local path and the player is rebuilt from it. An unchanged URL only seeks
                // the current player back to the start.
                if(isRepeat){
                    String newUrl = getPlayUrl(mUrl);
                    if(newUrl.equals(mUrl)){
                        seekTo(0);
                    }else {
                        if(!TextUtils.isEmpty(newUrl)){
                            mUrl = newUrl;
                        }
                        play();
                    }
                }
                break;
            case MediaEngine.STATE_IDLE:
                text += "idle";
                break;
            case MediaEngine.STATE_PREPARING:
                text += "preparing";
                if(mVideoStateListener != null){
                    mVideoStateListener.onPreparing();
                }
                break;
            case MediaEngine.STATE_BUFFERING:
                text += "buffering";
                if(mVideoStateListener != null){
                    mVideoStateListener.onBuffering();
                }
                break;
            case MediaEngine.STATE_READY:
                text += "ready";
                // onPlaying fires only when the player is ready and playback is requested; a ready
                // but paused player reports nothing.
                if(playWhenReady && mVideoStateListener != null){
                    mVideoStateListener.onPlaying();
                }
                break;
            default:
                text += "unknown";
                break;
        }
        if (mExoPlayer != null) {
            Log.i("exoPlayer", text);
        }
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        // Scales the stretched texture back to the video's aspect, then enlarges it about the
        // centre until it covers the view, cropping the overflow. Example: a 1080x1920 view and a
        // 1920x1080 video give scaleX 1.78, scaleY 0.5625 and maxScale 1.78. The matrix is then
        // 3.16 by 1.0, so the frame shows at 3413x1920, centred.
        if (mTextureView != null) {
            int viewWidth = mTextureView.getWidth();
            int viewHeight = mTextureView.getHeight();
            float scaleX = width * 1f / viewWidth;
            float scaleY = height * 1f / viewHeight;
            float maxScale = Math.max(1 / scaleX, 1 / scaleY);
            int w = viewWidth / 2;
            int h = viewHeight / 2;
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX * maxScale, scaleY * maxScale, w, h);
            // The video size is also stored on the view so ResizeTextureView can redo this
            // transform on resize; the cast requires texture_view to be a ResizeTextureView.
            mTextureView.setTransform(matrix);
            ((ResizeTextureView)mTextureView).setVideoSize(width,height);
        }
    }

    /**
     * Only the plain "http" scheme goes to HttpRendererBuilder; "https" URLs and scheme-less local
     * paths from getPlayUrl use DefaultRendererBuilder.
     */
    private VideoPlayer.RendererBuilder getVideoRenderBuilder(String url) {
        Context context = getContext();
        String userAgent = Util.getUserAgent(context, "liveScreen-ExoPlayer");

        Uri uri = Uri.parse(url);
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return new HttpRendererBuilder(context, userAgent, uri, true);
        } else {
            return new DefaultRendererBuilder(context, userAgent, uri, DefaultRendererBuilder.TYPE_OTHER);
        }
    }

    /**
     * Always rebuilds the player, even while one is playing, and marks the view active so that a
     * later surface arrival restarts playback.
     */
    public void play() {
        mIsActive = true;
        String playUrl = getPlayUrl(mUrl);
        prepare(playUrl);
        mExoPlayer.setPlayWhenReady(true);
    }

    public void seekTo(long l) {
        if (mExoPlayer != null)
            mExoPlayer.seekTo(l);
    }

    /**
     * Notifies onPaused even when no player exists.
     */
    public void pause() {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);

        }

        if(mVideoStateListener != null){
            mVideoStateListener.onPaused();
        }
    }

    /**
     * Unlike pause, this sends no listener callback of its own.
     */
    public void resume() {
        if (mExoPlayer != null)
            mExoPlayer.setPlayWhenReady(true);

    }

    /**
     * prepare sets isInit, and release or surface destruction clears it, so after either of those
     * a full rebuild happens.
     */
    public void playOrResume() {
        if(isInit()){
            resume();
        }else {
            play();
        }
    }

    /**
     * Detaches this view as listener before releasing the player, drops the player and clears
     * mIsActive so that a new surface will not restart playback.
     */
    public void release() {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);
            mExoPlayer.removeListener(this);
            mExoPlayer.release();
            mExoPlayer = null;
        }

        mIsActive = false;


        if(mVideoStateListener != null){
            mVideoStateListener.onReleased();
        }

        isInit = false;

    }


    public boolean isInit(){
        return isInit;
    }
    public void setStateListener(VideoStateListener listener) {
        mVideoStateListener = listener;
    }

    public void setPlayUrl(String url) {
        mUrl = url;
    }

    /**
     * Only sets the flag; playback starts from it the next time the surface becomes available.
     */
    public void setActive(boolean isActive){
        mIsActive = isActive;
    }

    public boolean isPlaying(){
        if(mExoPlayer != null){
           return  mExoPlayer.isPlaying();
        }
        return false;
    }
}
