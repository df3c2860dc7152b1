// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. The React context built on the application.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
