package com.github.evnevan.d2d;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "RND2d" module and the "RND2dPlayer" view. Both share one manager, since each
 * manager takes the camera's event listener over when it is made.
 */
public class RND2dPackage implements ReactPackage {
    private final RND2dPlayerManager playerManager = new RND2dPlayerManager();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RND2dModule(reactContext, playerManager));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(playerManager);
    }
}
