// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. A map from JavaScript: a getter throws on a missing key or on a
// value of another type; numbers are doubles, read as int by getInt.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableMapKeySetIterator keySetIterator();
}
