/*
 * React Native module "KeepAwakeAndroid" that reads and toggles the keep-screen-on flag of the
 * host activity's window. getKeepScreenOn resolves the current flag as the string "true" or
 * "false". setKeepScreenOn changes the flag, with the change posted to the UI thread.
 */
package com.seldedex.keepawake;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class KeepAwake extends ReactContextBaseJavaModule {

    Activity mActivity = null;
    public KeepAwake(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        return "KeepAwakeAndroid";
    }

    @ReactMethod
    public void getKeepScreenOn(Promise promise) {
        if (getFlagKeepScreenOn()) {
            promise.resolve("true");
        } else {
            promise.resolve("false");
        }
    }

    @ReactMethod
    public void setKeepScreenOn(boolean keepAwake) {
        // When the flag is already set, the requested value is applied, so false clears it. When
        // it is not set, only true sets it, and false needs no action.
        if (getFlagKeepScreenOn()) {
            // flag for screen on is already set
            setFlagKeepScreenOn(keepAwake);
        } else if (keepAwake) {
            // screen on flag still needs to be set
            setFlagKeepScreenOn(true);
        }
    }

    boolean getFlagKeepScreenOn() {
        // The window attributes are read on the calling thread rather than the UI thread.
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int flags = layoutParams.flags;

        // Tests the single FLAG_KEEP_SCREEN_ON bit within the window's flag word.
        return (flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    void setFlagKeepScreenOn(final boolean keepAwake) {

        // Window flag changes are posted to the UI thread, so a getKeepScreenOn call made right
        // afterwards can still read the old value.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = mActivity.getWindow();
                if (keepAwake) {
                    window.addFlags(FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
