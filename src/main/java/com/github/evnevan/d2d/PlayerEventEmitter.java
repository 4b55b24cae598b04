/*
 * Sends player events to JavaScript as events on one native view, tagging each with that view's id
 * through the React event emitter module. The owner sets the id with setViewId; until then, events
 * go out with id -1.
 */
package com.github.evnevan.d2d;

import android.support.annotation.StringDef;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PlayerEventEmitter {
    private static final String EVENT_ON_PLAYING = "onPlaying";
    private static final String EVENT_ON_STOPPED = "onStopped";
    private static final String EVENT_ON_VOUT = "onVout";
    /**
     * Exported list of the three event names; the StringDef below limits receiveEvent's type to
     * the same names at lint time.
     */
    static final String[] Events = {EVENT_ON_PLAYING, EVENT_ON_STOPPED, EVENT_ON_VOUT};
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({EVENT_ON_PLAYING, EVENT_ON_STOPPED, EVENT_ON_VOUT})
    @interface VideoEvents{}
    private final RCTEventEmitter eventEmitter;
    private int viewId = -1;

    PlayerEventEmitter(ReactContext reactContext) {
        eventEmitter = reactContext.getJSModule(RCTEventEmitter.class);
    }

    void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public void onPlaying(WritableMap eventData) {
        receiveEvent(EVENT_ON_PLAYING, eventData);
    }

    public void onVout(WritableMap eventData) {
        receiveEvent(EVENT_ON_VOUT, eventData);
    }

    public void onStopped(WritableMap eventData) {
        receiveEvent(EVENT_ON_STOPPED, eventData);
    }

    /**
     * Every public event method ends here, so all events share the current viewId.
     */
    private void receiveEvent(@VideoEvents String type, WritableMap event) {
        eventEmitter.receiveEvent(viewId, type, event);
    }
}
