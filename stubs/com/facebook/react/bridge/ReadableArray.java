// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. An array from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);
}
