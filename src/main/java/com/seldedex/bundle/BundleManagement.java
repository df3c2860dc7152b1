/*
 * Native module exposed to React Native JavaScript as "Shell" that fronts ValidatedBundles.
 * JavaScript marks a bundle current and then marks that current bundle valid or invalid. It can
 * also download a bundle version, reload a bundle, and read the current bundle id, shell version
 * and build UUID, either through error-first callbacks or as constants.
 */
package com.seldedex.bundle;

import android.app.Activity;
import android.os.AsyncTask;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.seldedex.MainActivity;
import com.seldedex.utils.DownloadTask;

import java.util.HashMap;
import java.util.Map;

public class BundleManagement extends ReactContextBaseJavaModule {
    private ValidatedBundles mBundles;
    private Activity mActivity;

    public BundleManagement(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mBundles = new ValidatedBundles(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        return "Shell";
    }

    @ReactMethod
    public void markBundleAsCurrent(String bundleName){
        mBundles.setCurrentBundle(bundleName);
    }

    @ReactMethod
    public void validateBundle(){
        // Acts on whatever bundle is current now, so markBundleAsCurrent has to come first for the
        // intended bundle.
        mBundles.addToValidBundles(mBundles.getCurrentBundleId());
    }

    @ReactMethod
    public void invalidateBundle(){
        mBundles.removeFromValidBundles(mBundles.getCurrentBundleId());
    }

    @ReactMethod
    public void installBundle(String url, String version, Callback callback){
        // The download target is <bundles dir>/<version>/main.android.jsbundle. A version that
        // resolves outside the bundles directory makes getBundleDirectoryWithVersion throw
        // IllegalArgumentException before any task is created.
        new DownloadTask(getReactApplicationContext(), callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, mBundles.getBundleDirectoryWithVersion(version) + "/main.android.jsbundle");
    }

    @ReactMethod
    public void currentBundleWithCallback(Callback callback){
        String currentBundleId = mBundles.getCurrentBundleId();
        // Error-first convention: null in the error slot, the id as the result.
        callback.invoke(null, currentBundleId);
    }

    @ReactMethod
    public void shellVersionWithCallback(Callback callback){
        String shellVersion = mBundles.getShellVersion();
        callback.invoke(null, shellVersion);
    }

    @ReactMethod
    public void buildUUIDWithCallback(Callback callback){
        String buildUUID = mBundles.getBuildUUID();
        callback.invoke(null, buildUUID);
    }

    @ReactMethod
    public void  reloadBundle(String bundleId){
        ((MainActivity)mActivity).reloadBundle(bundleId);
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("currentBundle", mBundles.getCurrentBundleId());
        constants.put("shellVersion", mBundles.getShellVersion());
        constants.put("buildUUID", mBundles.getBuildUUID());
        constants.put("appVersion", mBundles.getAppVersion());
        return constants;
    }
}
