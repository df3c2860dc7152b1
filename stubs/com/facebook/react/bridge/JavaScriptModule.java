// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. Marks an interface whose calls go to JavaScript.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
