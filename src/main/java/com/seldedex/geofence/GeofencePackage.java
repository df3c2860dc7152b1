/*
 * Supplies React Native with one native module, GeofenceModule, built from the React context and
 * the activity given at construction. It adds no JavaScript modules and no view managers.
 */
package com.seldedex.geofence;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Package that creates the geofence module.
 */
public class GeofencePackage implements ReactPackage {
    /**
     * Held from construction and passed to every GeofenceModule this package creates; it is never
     * reassigned.
     */
    private Activity mActivity = null;

    public GeofencePackage(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Every call returns a list holding a newly built module.
        modules.add(new GeofenceModule(reactContext, this.mActivity));

        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList();
    }
}
