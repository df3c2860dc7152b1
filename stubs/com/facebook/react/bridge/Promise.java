// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. A JavaScript promise handed to a native method.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable e);

    void reject(Throwable e);

    void reject(String message);
}
