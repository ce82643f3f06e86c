/*
 * Keeps the video's aspect-fill transform correct when the view changes size. LiveScreenView
 * stores the video size through setVideoSize, and onSizeChanged recomputes the centred scale
 * matrix from it with the same math LiveScreenView uses.
 */
package com.cmcm.plug.livescreensdk.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Des: 视频强制缩放
 */
public class ResizeTextureView extends TextureView{


    private int videoWidth;
    private int videoHeight;

    public ResizeTextureView(Context context) {
        super(context);
    }

    public ResizeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the last stored video size; the matrix scales the content about the view's centre until
     * it covers the new w by h, cropping the excess.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float scaleX = videoWidth * 1f / w;
        float scaleY = videoHeight * 1f / h;
        float maxScale = Math.max(1 / scaleX, 1 / scaleY);
        int width = w / 2;
        int height = h / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX * maxScale, scaleY * maxScale, width, height);
        setTransform(matrix);
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }
}
