package com.yqritc.scalablevideoview;

/** Stand-in for the scalable-video-view library, which no registry here serves: how a video fits its view. */
public enum ScalableType {
    LEFT_TOP, FIT_XY, FIT_CENTER, CENTER_CROP
}
