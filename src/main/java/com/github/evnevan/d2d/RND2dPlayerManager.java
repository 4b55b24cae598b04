/*
 * Provides the RND2dPlayer view, whose monitor views all draw from the one shared camera instance,
 * and turns that camera's events into JavaScript events. The camera listener is installed when the
 * manager is built. Each event sets one sticky flag and, once an emitter exists, sends all three
 * flags to the view id the emitter was last given. A single emitter and a single mMonitor field
 * serve every view, so they refer to the view most recently created or updated.
 */
package com.github.evnevan.d2d;

import android.graphics.PixelFormat;
import android.support.annotation.Nullable;

import cn.miletro.a9.avplayer.AVCamera;
import cn.miletro.a9.avplayer.LiveViewGLMonitor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

public class RND2dPlayerManager extends SimpleViewManager<LiveViewGLMonitor> {

    public static final String REACT_CLASS = "RND2dPlayer";
    private PlayerEventEmitter eventEmitter;
    private LiveViewGLMonitor mMonitor;
    /**
     * Set true by camera events and never cleared here, so each event map reports which events
     * have happened at least once.
     */
    private boolean hasVideoOut = false;
    private boolean playing = false;
    private boolean stopped = false;

    private AVCamera.EventListener mPlayerListener = new AVCamera.EventListener() {
        @Override
        public void onEvent(AVCamera.Event event) {
            switch (event.type) {
                // 开始播放
                case 256:
                    playing = true;
                    // eventEmitter exists only after addEventEmitters has run for some view;
                    // before that the flag is kept and the event is not sent.
                    if (eventEmitter != null) {
                        eventEmitter.onPlaying(getEventMap());
                    }
                    break;
                // 停止播放
                case 258:
                    stopped = true;
                    if (eventEmitter != null) {
                        eventEmitter.onStopped(getEventMap());
                    }
                    break;
                // 有视频输出
                case 259:
                    hasVideoOut = true;
                    if (eventEmitter != null) {
                        eventEmitter.onVout(getEventMap());
                    }
                    break;
            }
        }
    };
    /**
     * Field initializers run before the constructor body, so both the camera and the listener
     * exist when setEventListener is called.
     */
    private AVCamera camera = AVCamera.getInstance();

    RND2dPlayerManager() {
        camera.setEventListener(mPlayerListener);
    }

    @Override
    protected LiveViewGLMonitor createViewInstance(ThemedReactContext reactContext) {
        mMonitor = new LiveViewGLMonitor(reactContext, camera);
        // Media-overlay z-order and a transparent pixel format let content beneath the surface
        // show through its transparent pixels.
        mMonitor.setZOrderMediaOverlay(true);
        mMonitor.getHolder().setFormat(PixelFormat.TRANSPARENT);
        return mMonitor;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, LiveViewGLMonitor view) {
        super.addEventEmitters(reactContext, view);
        // The emitter is built once, from the first view's context, and reused for every later
        // view.
        if (null == eventEmitter) {
            eventEmitter = new PlayerEventEmitter(reactContext);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(LiveViewGLMonitor view) {
        super.onAfterUpdateTransaction(view);
        // Runs after each prop update and points events at the id of the view updated most
        // recently.
        eventEmitter.setViewId(view.getId());
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        for (String event : PlayerEventEmitter.Events) {
            // Each event name is registered as a direct event under the same prop name, such as
            // onPlaying.
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public AVCamera getCamera() {
        return camera;
    }

    public LiveViewGLMonitor getView() {
        return mMonitor;
    }

    private WritableMap getEventMap() {
        WritableMap map = Arguments.createMap();
        map.putBoolean("playing", playing);
        map.putBoolean("stopped", stopped);
        map.putBoolean("hasVideoOut", hasVideoOut);
        return map;
    }
}
