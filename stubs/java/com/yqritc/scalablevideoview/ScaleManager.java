package com.yqritc.scalablevideoview;

import android.graphics.Matrix;

/**
 * Stand-in for the scalable-video-view library, which no registry here serves: the transform that
 * fits a video, which a TextureView stretches over the whole view, as the given type says.
 */
public class ScaleManager {
    private final Size viewSize;
    private final Size videoSize;

    public ScaleManager(Size viewSize, Size videoSize) {
        this.viewSize = viewSize;
        this.videoSize = videoSize;
    }

    public Matrix getScaleMatrix(ScalableType type) {
        Matrix matrix = new Matrix();
        if (type == ScalableType.FIT_XY) {
            return matrix;
        }
        float viewWidth = viewSize.getWidth(), viewHeight = viewSize.getHeight();
        float sx = videoSize.getWidth() / viewWidth, sy = videoSize.getHeight() / viewHeight;
        if (type == ScalableType.LEFT_TOP) {
            matrix.setScale(sx, sy, 0, 0);
        } else {
            float fit = type == ScalableType.FIT_CENTER ? Math.min(1 / sx, 1 / sy) : Math.max(1 / sx, 1 / sy);
            matrix.setScale(sx * fit, sy * fit, viewWidth / 2, viewHeight / 2);
        }
        return matrix;
    }
}
