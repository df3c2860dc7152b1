// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. Where the host activity is in its life, as React Native tracks it.
package com.facebook.react;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
