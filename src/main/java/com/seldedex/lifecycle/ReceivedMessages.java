/*
 * Passes the pending message list kept by PendingMessagesUtil on to JavaScript. The stored list is
 * read on every host resume and on each checkForPending call, and it is emitted as a
 * "fetch_pending_messages" event when it is not empty. resetPending clears the stored list.
 * Reading needs an attached activity, while resetting uses the application context.
 */
package com.seldedex.lifecycle;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.seldedex.utils.PendingMessagesUtil;

public class ReceivedMessages extends ReactContextBaseJavaModule implements LifecycleEventListener{

    private static final String TAG = "ReceivedMessages";
    private ReactApplicationContext mReactContext;

    public ReceivedMessages(ReactApplicationContext reactContext) {

        super(reactContext);
        this.mReactContext = reactContext;
        // Registration is what makes onHostResume run, and that is the automatic check for pending
        // messages.
        mReactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "ReceivedMessages";
    }

    @ReactMethod
    public void checkForPending(){

        getPendingMessages();
    }

    @ReactMethod
    public void resetPending() {
        // Works with no activity attached too, e.g. while the app is in the background.
        PendingMessagesUtil.reset(getReactApplicationContext().getApplicationContext());
    }

    @Override
    public void onHostResume() {

        getPendingMessages();
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    /**
     * Nothing is emitted when no activity is attached. Nothing is emitted either when the list is
     * missing or empty, because getMessages turns an empty string into null. The payload's
     * "pending_messages" is the comma-joined string exactly as addMessage stored it.
     */
    private void getPendingMessages() {

        Activity currentActivity = getCurrentActivity();

        if (currentActivity != null) {
            String messages = PendingMessagesUtil.getMessages(currentActivity.getApplicationContext());
            Log.d(TAG, "Pending messages: " + messages);
            if (messages != null) {
                WritableMap params = Arguments.createMap();
                params.putString("pending_messages", messages);
                mReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("fetch_pending_messages", params);
            }
        }
    }
}
