package cn.miletro.a9.avplayer;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the camera's renderer, which no registry serves: the surface the camera's video
 * would be drawn on. It draws nothing.
 */
public class LiveViewGLMonitor extends SurfaceView {
    private final AVCamera camera;

    public LiveViewGLMonitor(Context context, AVCamera camera) {
        super(context);
        this.camera = camera;
    }
}
