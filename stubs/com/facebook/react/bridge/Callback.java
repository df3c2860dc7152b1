// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. A JavaScript function handed to a native method.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
