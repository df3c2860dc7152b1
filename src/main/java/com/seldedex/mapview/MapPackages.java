/*
 * Contributes a view manager instead of a native module: createNativeModules returns an empty
 * list, and createViewManagers returns AndroidMapViewManager built from the React context. It adds
 * no JavaScript modules.
 */
package com.seldedex.mapview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Package that creates the map view manager.
 */
public class MapPackages implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        // The view manager receives the React context, not an activity, and a new one is made per
        // call.
        viewManagers.add(new AndroidMapViewManager(reactContext));

        return viewManagers;
    }
}
