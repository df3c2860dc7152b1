/*
 * Keeps the application context in a static field as soon as the process creates the application,
 * configures Raygun with it, and registers this object to receive lifecycle callbacks for every
 * activity. The pause and resume callbacks set a static string flag, while the other callbacks
 * only log. The static helpers read and write a region URL in shared preferences and read
 * BuildConfig fields by reflection; all of them go through mContext, so they only work once
 * onCreate has run.
 */
package com.seldedex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.seldedex.utils.RaygunUtils;

import java.lang.reflect.Field;

public class ApplicationData extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String PREFERENCE_NAME = "BbPref";
    public static final String TAG = "BBDApplication";
    /**
     * Set in onCreate and read by every static helper below, so those helpers must not be called
     * before the application has been created.
     */
    public static Context mContext;
    /**
     * Stays null until the first activity pause or resume, then holds the string "true" after a
     * pause and "false" after a resume.
     */
    public static String applicationOnPause = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        RaygunUtils.configure(mContext);
        // Registered on the application, so callbacks arrive for every activity started
        // afterwards, not just one screen.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed ");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        applicationOnPause = "true";
        Log.d(TAG, "onActivityPaused " + activity.getClass());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applicationOnPause = "false";
        Log.d(TAG, "onActivityResumed " + activity.getClass());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped");
    }

    public static String getRegionUrl() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when no URL has been stored yet.
        return preferences.getString("RegionUrl", "");
    }

    public static String setRegionUrl(String url) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("RegionUrl", url);
        // commit writes synchronously, so a getRegionUrl call right after this one already sees
        // the new URL; the argument is returned unchanged.
        editor.commit();
        return url;
    }

    public static Object getBuildConfigValue(String fieldName) {
        Object value = null;
        try {
            // The class name is built from the runtime package name, e.g. a package name of
            // com.seldedex gives the class com.seldedex.BuildConfig.
            Class<?> clazz = Class.forName(mContext.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            // BuildConfig fields are static, so no instance is passed.
            value = field.get(null);
        } catch (Exception e) {
            // Any failure, such as a missing class or field, is only printed, and the caller gets
            // null.
            e.printStackTrace();
            // value will be null by default
        }
        return value;
    }
}
