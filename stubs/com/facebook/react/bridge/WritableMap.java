// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putMap(String key, ReadableMap value);

    /** For a caller playing JavaScript, e.g. the UI manager setting an array property. */
    void putArray(String key, ReadableArray value);
}
