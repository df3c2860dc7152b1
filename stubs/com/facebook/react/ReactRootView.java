// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. The root view starts the app: it has its instance build the context.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        reactInstanceManager.createReactContextInBackground();
    }

    /** The app's name in the JavaScript bundle, as started (read by a run). */
    public String getJSModuleName() {
        return mJSModuleName;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }
}
