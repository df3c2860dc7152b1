/*
 * Gives JS the Firebase push token and, as the constant launchNotification, the message UUID
 * carried by the intent that started the activity. That UUID is set when a tapped system
 * notification opens MainActivity.
 */
package com.seldedex.gcm;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class BBDGcmModule extends ReactContextBaseJavaModule {

    private static final String TAG = "BBDGcmModule";
    private Activity mActivity;
    private static final String[] TOPICS = {"global"};
    private ReactApplicationContext mReactContext;

    public BBDGcmModule(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "GcmRegistration";
    }

    @ReactMethod
    public void getGcmToken(Promise promise) {
        // Stays null if the lookup throws, and the promise still resolves with push_token null, so
        // it never rejects.
        String token = null;
        try {
            Log.d(TAG, "try to start service");
            token = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "GCM Registration Token: " + token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
        WritableMap params = Arguments.createMap();
        params.putString("push_token", token);
        promise.resolve(params);
    }

    @Override
    public Map<String,Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Reflects the activity intent at the time the constants are built. launchNotification is
        // null when that intent carries no message_uuid.
        Intent intent = mActivity.getIntent();
        if (intent != null) {
            String message_uuid = intent.getStringExtra("message_uuid");
            constants.put("launchNotification", message_uuid);
        }

        return constants;
    }
}
