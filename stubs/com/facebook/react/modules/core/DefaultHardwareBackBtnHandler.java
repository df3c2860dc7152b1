// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. The host's own back behaviour, for when JavaScript does not take it.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
