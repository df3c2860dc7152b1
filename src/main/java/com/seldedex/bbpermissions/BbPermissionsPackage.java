/*
 * Registers BbPermissions as the single native module of this package. It keeps a reference to
 * that module so the host can forward system permission results to it through
 * onRequestPermissionsResult.
 */
package com.seldedex.bbpermissions;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BbPermissionsPackage implements ReactPackage {
    private Activity mActivity = null;
    /**
     * Null until React calls createNativeModules; results forwarded before then are dropped.
     */
    private BbPermissions bbPermissions;

    public BbPermissionsPackage(Activity activity) {
        this.mActivity = activity;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult) {
        if(this.bbPermissions != null) this.bbPermissions.onRequestPermissionsResult(requestCode, permissions, grantResult);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call creates a fresh module and repoints the reference, so results go to the newest
        // instance.
        this.bbPermissions = new BbPermissions(reactContext, this.mActivity);
        modules.add(this.bbPermissions);

        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList();
    }
}
