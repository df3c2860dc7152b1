/*
 * Saves a Raygun API key sent from JavaScript in the "BbPref" shared preferences and starts Raygun
 * crash reporting with it. setRaygunApiKey saves the key and configures Raygun straight away.
 * configure is static, so any Context can use it to start reporting from a key saved earlier. A
 * stored key that is empty or absent leaves Raygun uninitialised.
 */
package com.seldedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class RaygunUtils extends ReactContextBaseJavaModule {

    private static final String RAYGUN_API_KEY_PREFERENCES = "RaygunApiKey";

    public RaygunUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RaygunUtils";
    }

    @ReactMethod
    public void setRaygunApiKey(String apiKey){
        // apply writes to disk later, but it updates the in-memory preferences at once, so
        // configure below already reads the new key.
        getSharedPreferences(this.getReactApplicationContext())
                .edit()
                .putString(RAYGUN_API_KEY_PREFERENCES, apiKey)
                .apply();

        configure(this.getReactApplicationContext());
    }

    public static void configure(Context context){

        String raygunApiKey = getRaygunApiKey(context);
        if (!raygunApiKey.isEmpty()){
            initRaygun(context, raygunApiKey);
        }
    }

    private static String getRaygunApiKey(Context context) {
        // The empty default stands for "no key stored", and configure skips initialisation when it
        // gets it.
        return getSharedPreferences(context).getString(RAYGUN_API_KEY_PREFERENCES, "");

    }

    private static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences("BbPref", Context.MODE_PRIVATE);
    }

    private static void initRaygun(Context context, String apiKey){
        RaygunClient.init(context, apiKey);
        // Installs Raygun's handler for uncaught exceptions, so crashes are reported after init.
        RaygunClient.attachExceptionHandler();
    }
}
