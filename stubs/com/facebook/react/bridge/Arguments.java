// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** For a caller playing JavaScript. */
    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
