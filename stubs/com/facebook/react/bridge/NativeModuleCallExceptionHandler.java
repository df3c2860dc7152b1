// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. Gets what a native module call throws.
package com.facebook.react.bridge;

public interface NativeModuleCallExceptionHandler {
    void handleException(Exception e);
}
