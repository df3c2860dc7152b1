/*
 * Lets JavaScript ask for Android runtime permissions by short names such as CAMERA.
 * grantPermissions maps each name through getConstants and checks which permissions are not yet
 * granted. If all are held it answers at once; otherwise it asks the system and keeps the callback
 * until onRequestPermissionsResult, which BbPermissionsPackage forwards, delivers the outcome.
 * Both paths reply with two comma-joined strings, names and status codes, in matching order.
 */
package com.seldedex.bbpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BbPermissions extends ReactContextBaseJavaModule {
    /**
     * Each key is the name JavaScript uses and equals the last part of the permission it maps to
     * in getConstants; ADD_VOICEMAIL is the one whose permission lies outside the
     * android.permission prefix.
     */
    private static final String READ_CALENDAR = "READ_CALENDAR";
    private static final String WRITE_CALENDAR = "WRITE_CALENDAR";
    private static final String CAMERA = "CAMERA";
    private static final String READ_CONTACTS = "READ_CONTACTS";
    private static final String WRITE_CONTACTS = "WRITE_CONTACTS";
    private static final String GET_ACCOUNTS = "GET_ACCOUNTS";
    private static final String ACCESS_FINE_LOCATION = "ACCESS_FINE_LOCATION";
    private static final String ACCESS_COARSE_LOCATION = "ACCESS_COARSE_LOCATION";
    private static final String RECORD_AUDIO = "RECORD_AUDIO";
    private static final String READ_PHONE_STATE = "READ_PHONE_STATE";
    private static final String CALL_PHONE = "CALL_PHONE";
    private static final String READ_CALL_LOG = "READ_CALL_LOG";
    private static final String WRITE_CALL_LOG = "WRITE_CALL_LOG";
    private static final String ADD_VOICEMAIL = "ADD_VOICEMAIL";
    private static final String USE_SIP = "USE_SIP";
    private static final String PROCESS_OUTGOING_CALLS = "PROCESS_OUTGOING_CALLS";
    private static final String BODY_SENSORS = "BODY_SENSORS";
    private static final String SEND_SMS = "SEND_SMS";
    private static final String RECEIVE_SMS = "RECEIVE_SMS";
    private static final String READ_SMS = "READ_SMS";
    private static final String RECEIVE_WAP_PUSH = "RECEIVE_WAP_PUSH";
    private static final String RECEIVE_MMS = "RECEIVE_MMS";
    private static final String READ_EXTERNAL_STORAGE = "READ_EXTERNAL_STORAGE";
    private static final String WRITE_EXTERNAL_STORAGE = "WRITE_EXTERNAL_STORAGE";


    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private final int PERMISSIONS_REQUEST = 123;
    /**
     * Holds at most one pending JS callback; each grantPermissions call overwrites it, and it is
     * cleared after an error or after a forwarded system result.
     */
    private Callback appCallback;
    /**
     * Activity used both to check and to request permissions; it is the one handed to
     * BbPermissionsPackage.
     */
    private Activity mActivity = null;

    public BbPermissions(ReactApplicationContext reactContext, Activity mActivity) {
        super(reactContext);
        this.mActivity = mActivity;
    }

    @ReactMethod
    public void grantPermissions(ReadableArray permissions, Callback appCallback) {
        this.appCallback = appCallback;
        // perms[i] receives the Android name for the i-th JS name, so [CAMERA, RECORD_AUDIO]
        // becomes android.permission.CAMERA and android.permission.RECORD_AUDIO.
        String[] perms = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            // Each JS name is looked up in getConstants(); a name not in that map is reported back
            // as an error and nothing is asked for.
            perms[i] = (String) getConstants().get(permissions.getString(i));
            // The error callback gets one map argument, not the two strings of the success paths;
            // for FOO its message is Unknown permission: FOO.
            if (perms[i] == null) {
                WritableMap error = Arguments.createMap();
                error.putString("message", "Unknown permission: " + permissions.getString(i));
                this.appCallback.invoke(error);
                this.appCallback = null;
                return;
            }
        }
        // Only permissions still missing are passed on, so the system dialog does not ask again
        // for one already held.
        ArrayList<String> ungrantedPermissions = new ArrayList<String>();
        for (int i = 0; i < perms.length; i++) {
            if (ContextCompat.checkSelfPermission(this.mActivity, perms[i]) != PackageManager.PERMISSION_GRANTED) ungrantedPermissions.add(perms[i]);
        }
        if (ungrantedPermissions.size() > 0) {
            String[] stockArr = new String[ungrantedPermissions.size()];
            // Returns at once; the answer arrives later through onRequestPermissionsResult and
            // lists only these ungranted permissions, by Android name rather than JS name.
            ActivityCompat.requestPermissions(this.mActivity, ungrantedPermissions.toArray(stockArr), PERMISSIONS_REQUEST);
        } else {
            if (this.appCallback != null) {
                // Everything is already held, so the reply is built here: for [CAMERA,
                // RECORD_AUDIO] it is CAMERA,RECORD_AUDIO and 0,0, where 0 is the value of
                // PackageManager.PERMISSION_GRANTED.
                String[] names = new String[permissions.size()];
                String[] status = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    names[i] = permissions.getString(i);
                    status[i] = "0";
                }
                this.appCallback.invoke(TextUtils.join(",", names), TextUtils.join(",", status));
            }
        }
    }

    /**
     * Must be called with the system's permission result for a pending request to finish; statuses
     * are the raw grant codes, so a denied camera request gives android.permission.CAMERA and -1,
     * the value of PERMISSION_DENIED.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                String[] status = new String[grantResults.length];
                for (int i = 0; i < grantResults.length; i++) status[i] = "" + grantResults[i];
                if (this.appCallback != null) {
                    this.appCallback.invoke(TextUtils.join(",", permissions), TextUtils.join(",", status));
                    // Cleared so a repeated result cannot invoke the same bridge callback a second
                    // time.
                    this.appCallback = null;
                }
            }
        }
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module among the native modules.
        return "BbPermissions";
    }

    @Override
    public Map<String, Object> getConstants() {
        // A new map is built on every call, including once per name inside grantPermissions; React
        // Native also exposes it to JavaScript as the module's constants, so JS can use the same
        // keys.
        Map<String, Object> constants = new HashMap<>();
        constants.put(READ_CALENDAR, "android.permission.READ_CALENDAR");
        constants.put(WRITE_CALENDAR, "android.permission.WRITE_CALENDAR");
        constants.put(CAMERA, "android.permission.CAMERA");
        constants.put(READ_CONTACTS, "android.permission.READ_CONTACTS");
        constants.put(WRITE_CONTACTS, "android.permission.WRITE_CONTACTS");
        constants.put(GET_ACCOUNTS, "android.permission.GET_ACCOUNTS");
        constants.put(ACCESS_FINE_LOCATION, "android.permission.ACCESS_FINE_LOCATION");
        constants.put(ACCESS_COARSE_LOCATION, "android.permission.ACCESS_COARSE_LOCATION");
        constants.put(RECORD_AUDIO, "android.permission.RECORD_AUDIO");
        constants.put(READ_PHONE_STATE, "android.permission.READ_PHONE_STATE");
        constants.put(CALL_PHONE, "android.permission.CALL_PHONE");
        constants.put(READ_CALL_LOG, "android.permission.READ_CALL_LOG");
        constants.put(WRITE_CALL_LOG, "android.permission.WRITE_CALL_LOG");
        constants.put(ADD_VOICEMAIL, "com.android.voicemail.permission.ADD_VOICEMAIL");
        constants.put(USE_SIP, "android.permission.USE_SIP");
        constants.put(PROCESS_OUTGOING_CALLS, "android.permission.PROCESS_OUTGOING_CALLS");
        constants.put(BODY_SENSORS, "android.permission.BODY_SENSORS");
        constants.put(SEND_SMS, "android.permission.SEND_SMS");
        constants.put(RECEIVE_SMS, "android.permission.RECEIVE_SMS");
        constants.put(READ_SMS, "android.permission.READ_SMS");
        constants.put(RECEIVE_WAP_PUSH, "android.permission.RECEIVE_WAP_PUSH");
        constants.put(RECEIVE_MMS, "android.permission.RECEIVE_MMS");
        constants.put(READ_EXTERNAL_STORAGE, "android.permission.READ_EXTERNAL_STORAGE");
        constants.put(WRITE_EXTERNAL_STORAGE, "android.permission.WRITE_EXTERNAL_STORAGE");
        return constants;
    }
}
