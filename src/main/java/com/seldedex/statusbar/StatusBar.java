/*
 * Lets JavaScript set and read the status bar colour of the activity given at construction.
 * setColor parses a colour string and applies it on the UI thread. getStatusBarColor resolves a
 * "#RRGGBB" string. Both work only on Lollipop and later: below that, setting does nothing and
 * reading rejects.
 */
package com.seldedex.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class StatusBar extends ReactContextBaseJavaModule {

    Activity mActivity = null;

    public StatusBar(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        this.mActivity = activity;
    }

    @Override
    public String getName() {
        return "StatusBarAndroid";
    }

    @ReactMethod
    public void setColor(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; a string it cannot
        // parse throws IllegalArgumentException here.
        setStatusColor(Color.parseColor(color));
    }

    @ReactMethod
    public void getStatusBarColor(Promise promise) {

        try {
            // Below Lollipop there is no status bar colour to read, so the promise is rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = mActivity.getWindow();
                // The mask keeps the low 24 bits and drops alpha, and %06X pads to six hex digits:
                // 0xFF3F51B5 becomes "#3F51B5".
                String color = String.format("#%06X", (0xFFFFFF & window.getStatusBarColor()));
                promise.resolve(color);
            } else {
                promise.reject("null");
            }
        } catch (Exception e) {
            promise.reject("null");
        }
    }

    void setStatusColor(int color) {

        final Activity activity = mActivity;

        // Window changes must run on the UI thread, and bridge methods are not called on it.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    // Without this flag the window does not draw the status bar background, so
                    // setStatusBarColor would have no visible effect.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                }

            }
        });
    }
}
