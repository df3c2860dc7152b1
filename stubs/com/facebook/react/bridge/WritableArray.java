// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushMap(ReadableMap value);
}
