/*
 * Tracks whether the host app is in the foreground, for React Native JavaScript. The constructor
 * registers the module as a lifecycle listener. Each host callback stores a state string and emits
 * a device event of the same kind. getState lets JavaScript read the latest value synchronously,
 * and it reads "active" before any callback has fired.
 */
package com.seldedex.lifecycle;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Events extends ReactContextBaseJavaModule implements LifecycleEventListener  {

    private String state = "active";
    private ReactApplicationContext mReactContext;

    public Events(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Registering here makes the three onHost callbacks below fire; without it the state would
        // stay "active" and no events would be emitted.
        mReactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "Events";
    }

    /**
     * Blocking and synchronous, so JavaScript receives the string as a direct return value instead
     * of through a callback or promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getState(){
        return state;
    }

    @Override
    public void onHostResume() {
        state = "active";
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("resume",state);
    }

    @Override
    public void onHostPause() {
        state = "background";
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("pause",state);
    }

    @Override
    public void onHostDestroy() {
        state = "destroyed";
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("destroy",state);
    }

}
