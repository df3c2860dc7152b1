/*
 * Handles exceptions from native module calls. It logs the message, reports the exception to
 * Raygun with the tag "CUSTOM_JS_EXCEPTION", and then rethrows it, so the failure still propagates
 * after it is reported. A checked exception is wrapped in a RuntimeException first.
 */
package com.seldedex.utils;

import android.util.Log;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;

import java.util.ArrayList;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class CustomJsExceptionHandler implements  NativeModuleCallExceptionHandler{

    private static final String TAG = "CustomJsExceptionHandler";

    @Override
    public void handleException(Exception e) {

        // String.valueOf turns a null message into "null", because Log.e cannot take a null
        // message.
        Log.e(TAG, String.valueOf(e.getMessage()));
        ArrayList<String> tags = new ArrayList<>();
        tags.add("CUSTOM_JS_EXCEPTION");
        RaygunClient.send(e, tags, RaygunClient.getUserCustomData());

        if (e instanceof RuntimeException){
            throw (RuntimeException) e;
        } else {
            throw new RuntimeException(e);
        }
    }
}
