// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. The instance builds the React context from its packages, in the order
// added, and passes the host's lifecycle, back key and activity results on to it. No JavaScript
// runs: the bundle chosen is only kept, and the back key falls back to the host's default.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";

    private final Builder mBuilder;
    private ReactApplicationContext mCurrentReactContext;
    private LifecycleState mLifecycleState;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    private Activity mCurrentActivity;
    private int mDevOptionsDialogShown;

    private ReactInstanceManager(Builder builder) {
        mBuilder = builder;
        mLifecycleState = builder.mInitialLifecycleState;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds the context at once (real React Native does it on a background thread). */
    public void createReactContextInBackground() {
        if (mCurrentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(mBuilder.mApplication);
        context.setNativeModuleCallExceptionHandler(mBuilder.mNativeModuleCallExceptionHandler);
        for (ReactPackage reactPackage : mBuilder.mPackages) {
            context.addNativeModules(reactPackage.createNativeModules(context));
            context.addViewManagers(reactPackage.createViewManagers(context));
        }
        mCurrentReactContext = context;
        Log.d(TAG, "React context built for " + getSourceUrl());
        if (mLifecycleState == LifecycleState.RESUMED) {
            context.onHostResume(mCurrentActivity);
        }
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void onResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.setCurrentActivity(activity);
        }
        if (mLifecycleState != LifecycleState.RESUMED) {
            mLifecycleState = LifecycleState.RESUMED;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostResume(activity);
            }
        }
    }

    public void onPause() {
        mDefaultBackButtonImpl = null;
        if (mLifecycleState == LifecycleState.RESUMED) {
            mLifecycleState = LifecycleState.BEFORE_RESUME;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostPause();
            }
        }
    }

    public void onDestroy() {
        mDefaultBackButtonImpl = null;
        mLifecycleState = LifecycleState.BEFORE_CREATE;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    /** No JavaScript is here to consume the back key, so the host's default runs. */
    public void onBackPressed() {
        Log.d(TAG, "hardwareBackPress: no JavaScript handler, default back");
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No module of this app listens for activity results.
        Log.d(TAG, "Activity result " + requestCode + ", " + resultCode);
    }

    /**
     * Only counts the calls, where React Native would open the developer options dialog.
     */
    public void showDevOptionsDialog() {
        if (mBuilder.mUseDeveloperSupport) {
            mDevOptionsDialogShown++;
            Log.d(TAG, "Developer options menu shown");
        }
    }

    /** How often the developer options menu was shown (read by a run). */
    public int getDevOptionsDialogShownCount() {
        return mDevOptionsDialogShown;
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    /** The bundle this instance was built with: the file's path, else assets:// and the asset name. */
    public String getSourceUrl() {
        return mBuilder.mJSBundleFile != null ? mBuilder.mJSBundleFile : "assets://" + mBuilder.mBundleAssetName;
    }

    public static class Builder {
        private final List<ReactPackage> mPackages = new ArrayList<>();
        private Application mApplication;
        private boolean mUseDeveloperSupport;
        private LifecycleState mInitialLifecycleState = LifecycleState.BEFORE_CREATE;
        private String mJSBundleFile;
        private String mBundleAssetName;
        private NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            mUseDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            mInitialLifecycleState = initialLifecycleState;
            return this;
        }

        /** The module a development server would serve; no server or JavaScript runs here. */
        public Builder setJSMainModuleName(String jsMainModuleName) {
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            mJSBundleFile = jsBundleFile;
            mBundleAssetName = null;
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            mBundleAssetName = bundleAssetName;
            mJSBundleFile = null;
            return this;
        }

        public Builder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
            mNativeModuleCallExceptionHandler = handler;
            return this;
        }

        /**
         * Builds without checks, unlike React Native, which asserts that an application was set.
         */
        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
