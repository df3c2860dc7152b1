// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
