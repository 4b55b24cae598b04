/*
 * Builds a map for each ICE callback, always tagged with the session id fixed at construction, and
 * sends it under the module's event-name constants through React Native's device event emitter. A
 * completion carries the error code; received data carries the sender's address, port and payload.
 */
package com.github.evnevan.d2d.listener;

import android.util.Base64;

import cn.miletro.a9.libice.IceTransListener;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.github.evnevan.d2d.RND2dModule;

/**
 * Hands one ICE session's callbacks to JS as device events, each carrying the JS id of the session.
 */
public class D2dTransListener implements IceTransListener {
    private final ReactContext reactContext;
    private final int id;

    public D2dTransListener(ReactContext reactContext, int id) {
        this.reactContext = reactContext;
        this.id = id;
    }

    @Override
    public void onComplete(int componentId, int errorCode) {
        WritableMap map = Arguments.createMap();
        map.putInt("id", id);
        map.putInt("errorCode", errorCode);
        emit(RND2dModule.RND2D_ON_COMPLETE, map);
    }

    @Override
    public void onRxData(int componentId, String address, int port, byte[] data) {
        WritableMap map = Arguments.createMap();
        map.putInt("id", id);
        map.putString("address", address);
        map.putInt("port", port);
        // One base64 line, as the module encodes SDP.
        map.putString("data", Base64.encodeToString(data, Base64.NO_WRAP));
        emit(RND2dModule.RND2D_ON_DATA, map);
    }

    private void emit(String eventName, WritableMap map) {
        // The emitter is looked up again on every event rather than kept, so each event goes to
        // whatever JS instance the context holds when it fires.
        reactContext.getJSModule(RCTDeviceEventEmitter.class).emit(eventName, map);
    }
}
