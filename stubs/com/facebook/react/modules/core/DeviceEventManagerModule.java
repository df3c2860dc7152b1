// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. The emitter is had from ReactContext.getJSModule.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
