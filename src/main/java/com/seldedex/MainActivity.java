/*
 * Hosts the React Native app in one activity. onCreate caps the font scale and obtains a
 * geofencing client, then loads the app at once, except in debug builds on API 23 and above, which
 * first need overlay permission through a dialog that loops with onActivityResult. Loading builds
 * a ReactInstanceManager with the native packages and picks the JavaScript bundle to run: a given
 * downloaded bundle, the current or first valid downloaded bundle, or the asset shipped in the
 * APK, based on the stored app version and ValidatedBundles. reloadBundle replaces the root view
 * and manager at runtime. Lifecycle, back, menu, activity-result and permission events are
 * forwarded to the manager, and notification intents become device events for JavaScript.
 */
package com.seldedex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.brentvatne.react.ReactVideoPackage;
import com.burnweb.rnsimplealertdialog.RNSimpleAlertDialogPackage;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.shell.MainReactPackage;
import com.github.zafarkhaja.semver.Version;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.seldedex.analytics.AnalyticsPackages;
import com.seldedex.audio_player.RNAudioPlayerPackage;
import com.seldedex.bbcontacts.BbContactsManagerPackage;
import com.seldedex.bbpermissions.BbPermissionsPackage;
import com.seldedex.beacon.BeaconPackage;
import com.seldedex.bundle.BundlePackage;
import com.seldedex.bundle.ValidatedBundles;
import com.seldedex.calendar.CalendarPackage;
import com.seldedex.fs.FileSystemPackage;
import com.seldedex.gcm.GcmPackages;
import com.seldedex.geofence.GeofencePackage;
import com.seldedex.keepawake.KeepAwakePackage;
import com.seldedex.lifecycle.LifecyclePackage;
import com.seldedex.mapview.MapPackages;
import com.seldedex.share.SharePackage;
import com.seldedex.statusbar.StatusBarPackage;
import com.seldedex.utils.CustomJsExceptionHandler;
import com.seldedex.utils.RaygunPackage;
import com.seldedex.uuid.UUIDHelperPackage;

import java.io.File;
import java.util.List;

import org.pgsqlite.SQLitePluginPackage;

public class MainActivity extends Activity implements DefaultHardwareBackBtnHandler {

    private static final String TAG = "BBDMainActivity";
    private static final String BUNDLE_NAME = "main.android.jsbundle";
    /**
     * Null until loadSeldeDex runs, which in debug builds can wait on the overlay dialog, so every
     * forwarding method checks it first.
     */
    private ReactInstanceManager mReactInstanceManager;
    private ReactRootView mReactRootView;
    private BbReceiver mReceiver;
    private static String buildConfigDebug = "DEBUG";
    /**
     * Cached result of the BuildConfig lookup; null means it has not been read yet.
     */
    private Boolean isDebug = null;
    private BbPermissionsPackage bbPermissionsPackage;
    /**
     * Matched in onActivityResult to tell the overlay settings result apart from the results
     * forwarded to React.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1234;
    /**
     * Static so getGeofencingClient can hand it out without an activity reference; each onCreate
     * replaces it.
     */
    private static GeofencingClient mGeofencingClient;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The package is created only while building a manager, so permission results that arrive
        // before loading are dropped.
        if (bbPermissionsPackage != null) {
            bbPermissionsPackage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        adjustFontScale(getResources().getConfiguration());

        // Overlay permission is checked only for debug builds on API 23 and above; release builds
        // and older versions load straight away.
        if (getUseDeveloperSupport() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                loadSeldeDex();
            } else {
                showPermissionDialog();
            }
        } else {
            loadSeldeDex();
        }
    }

    protected void adjustFontScale(Configuration configuration) {
        // Only enlarged text is capped: a system scale of 1.3 becomes 1.0, and with a density of
        // 2.0 the scaledDensity becomes 1.0 × 2.0 = 2.0; scales of 1.0 or less are left as they
        // are.
        if (configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            // Pushing the changed configuration into the base context's resources makes later text
            // measurement use the capped scale.
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    protected void showPermissionDialog() {
        // String resources are looked up by name at runtime and used as the dialog's button labels
        // and message.
        int close_overlay = getResources().getIdentifier("close_overlay_permissions_button", "string", getPackageName());
        int edit_overlay = getResources().getIdentifier("edit_overlay_permissions_button", "string", getPackageName());
        int overlay_message = getResources().getIdentifier("overlay_permissions_message", "string", getPackageName());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(close_overlay, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Declining ends both the activity and the process, since a debug build does not
                // load without the permission.
                finish();
                System.exit(0);
           }
        });
        builder.setPositiveButton(edit_overlay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                dialog.cancel();
                // The settings screen reports back through onActivityResult with this request
                // code, where the permission is checked again.
                startActivityForResult(intent,OVERLAY_PERMISSION_REQ_CODE);
            }
        });
        builder.setMessage(overlay_message);
        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void loadSeldeDex() {
        mReactRootView = new ReactRootView(this); 
        // A null bundle id lets setBundlePath choose which bundle to load.
        mReactInstanceManager = createNewInstanceManager(null);
        mReactRootView.startReactApplication(mReactInstanceManager, "seldedex", null); 
        setContentView(mReactRootView);
        // Calling onResume directly hands the activity to the new manager at once, moving it out
        // of the BEFORE_RESUME state it was built with.
        this.onResume();
    }

    protected boolean getUseDeveloperSupport() {
        if (isDebug == null) {
            // Reads the BuildConfig DEBUG field once; later calls return the cached value.
            isDebug = (Boolean) ApplicationData.getBuildConfigValue(buildConfigDebug);
        }
        return isDebug;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay request in debug builds on API 23 and above is handled here: either
        // load now or show the dialog again, so the loop continues until permission is granted or
        // the user quits.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE && getUseDeveloperSupport() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                loadSeldeDex();
            } else {
                showPermissionDialog();
            }
        }

        // Results are also forwarded to React, so native modules that started activities receive
        // their results.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private ReactInstanceManager createNewInstanceManager(String bundleId) {
        // Calling getUseDeveloperSupport here also fills isDebug, which the builder reads below in
        // setUseDeveloperSupport.
        Log.d(TAG, "debug is: " + getUseDeveloperSupport());
        // Kept in a field so onRequestPermissionsResult can reach the package that belongs to the
        // current manager; each new manager replaces it.
        bbPermissionsPackage =  new BbPermissionsPackage(this);
        ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .addPackage(new MainReactPackage())
                .addPackage(new ReactVideoPackage())
                .addPackage(new LifecyclePackage())
                .addPackage(new AnalyticsPackages(this))
                .addPackage(new SharePackage())
                .addPackage(new MapPackages())
                .addPackage(new BeaconPackage(this))
                .addPackage(new GcmPackages(this))
                .addPackage(new FileSystemPackage())
                .addPackage(new SQLitePluginPackage(this))
                .addPackage(new BundlePackage(this))
                .addPackage(new RNSimpleAlertDialogPackage(this))
                .addPackage(new RNAudioPlayerPackage())
                .addPackage(new StatusBarPackage(this))
                .addPackage(new UUIDHelperPackage())
                .addPackage(new CalendarPackage(this))
                .addPackage(new BbContactsManagerPackage())
                .addPackage(new KeepAwakePackage(this))
                .addPackage(new GeofencePackage(this))
                .addPackage(bbPermissionsPackage)
                .addPackage(new RaygunPackage())
                .addPackage(new RNDeviceInfo())
                .setUseDeveloperSupport(isDebug)
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                .setJSMainModuleName("index.android")
                .setNativeModuleCallExceptionHandler(new CustomJsExceptionHandler());

        ReactInstanceManager manager;
        // An explicit id maps straight to a path, e.g. id 1.2.0 gives the bundle directory
        // followed by 1.2.0/main.android.jsbundle; unlike setBundlePath, this branch does not
        // check validity or existence.
        if (bundleId != null) {
            ValidatedBundles bundles = new ValidatedBundles(this);
            String bundle = bundles.getBundleDirectory() + bundleId + "/" + BUNDLE_NAME;
            manager = builder.setJSBundleFile(bundle).build();
        } else {
            manager = setBundlePath(builder).build();
        }
        return manager;
    }

    /**
     * Returns true on the first launch and after any change of the shell version, and false only
     * when the stored version matches the current one; in both true cases the current version is
     * stored.
     */
    private boolean shouldUseShippedBundle() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        boolean shouldUseShipped = true;

        int appVersionID = getApplicationContext().getResources().getIdentifier("shell_version", "string", getApplicationContext().getPackageName());
        String currentAppVersion = getString(appVersionID);
        String previousAppVersion = sharedPreferences.getString("app_version", "");

        if (previousAppVersion.isEmpty()) {
            // This is the first launch
            Log.d(TAG, "This is the first launch");
            sharedPreferences.edit().putString("app_version", currentAppVersion).apply();
        } else if (previousAppVersion.equals(currentAppVersion)) {
            // There has been no version update
            Log.d(TAG, "There has been no version update");
            shouldUseShipped = false;
        } else {
            // There has been a version update
            Log.d(TAG, "There has been a version update");
            sharedPreferences.edit().putString("app_version", currentAppVersion).apply();
        }
        return shouldUseShipped;
    }

    /**
     * Chooses the bundle for a normal launch: a downloaded bundle is used only if the app version
     * is unchanged, the current id is set and newer than the shipped one, and a file for the
     * chosen id exists; every other case falls back to the asset.
     */
    private ReactInstanceManager.Builder setBundlePath(ReactInstanceManager.Builder builder) {
        ValidatedBundles bundles = new ValidatedBundles(this);
        String currentBundleId = bundles.getCurrentBundleId();
        String shippedBundleId = bundles.getShippedBundleId();
        Log.d(TAG, "Current bundle is: " + currentBundleId);
        Log.d(TAG, "Shipped bundle is: " + shippedBundleId);

        // After a first launch or an app update, downloaded bundles are skipped and the shipped
        // asset is used.
        if (! shouldUseShippedBundle() && currentBundleId != null && !currentBundleId.isEmpty()) {
            Version currentBundleVer = Version.valueOf(currentBundleId);
            Version shippedBundleVer = Version.valueOf(shippedBundleId);

            // Ids are compared as semantic versions: a current 1.3.0 against a shipped 1.2.5
            // passes, while an equal or older current bundle falls back to the asset.
            if (! shippedBundleId.equals(currentBundleId) && currentBundleVer.greaterThan(shippedBundleVer)) {
                String validBundlePath = bundles.getBundleDirectory();

                if (bundles.isValidBundle(currentBundleId)) {
                    validBundlePath += (currentBundleId + "/" + BUNDLE_NAME);
                } else {
                    // Falls back to the first valid bundle, or to the shipped one when none is valid
                    // (a download is valid only once it has validated itself).
                    List<String> validBundles = bundles.getValidBundles();
                    // For example, an invalid current bundle with valid bundles [1.2.8, 1.2.6]
                    // loads 1.2.8, and an empty list selects the shipped id.
                    String firstValidBundle = validBundles.isEmpty() ? shippedBundleId : validBundles.get(0);
                    validBundlePath += (firstValidBundle + "/" + BUNDLE_NAME);

                    // If the first valid bundle is the shipped bundle, then use it
                    if (firstValidBundle.equalsIgnoreCase(shippedBundleId)) {
                        // The shipped bundle is loaded from the APK assets, not from the bundle
                        // directory.
                        return builder.setBundleAssetName(BUNDLE_NAME);
                    }
                }

                Log.d(TAG, "Path to current bundle: " + validBundlePath);
                File bundleFileToLoad = new File(validBundlePath);

                // A path whose file is missing falls through to the asset fallback below.
                if (bundleFileToLoad.exists()) {
                    return builder.setJSBundleFile(validBundlePath);
                }
            }
        }
        // If none of the above succeeded, we just use the shipped bundle
        bundles.setCurrentBundle(shippedBundleId); // Make sure the shipped bundle is set as the new current

        // After every app update this fallback runs, so the first launch on a new version always
        // starts from the asset bundle.
        return builder.setBundleAssetName(BUNDLE_NAME);
    }

    /**
     * Builds a new root view and instance manager on the UI thread. Fields are swapped only after
     * the new root is set as the content view, and the previous manager is paused and destroyed.
     */
    public void reloadBundle(final String bundleId) {
        // Views and the instance manager are touched here, so the work is posted to the UI thread,
        // because callers may be on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReactRootView newRoot = new ReactRootView(MainActivity.this);
                ReactInstanceManager manager = createNewInstanceManager(bundleId);
                newRoot.startReactApplication(manager, "seldedex", null);

                MainActivity.this.setContentView(newRoot);
                if (mReactInstanceManager != null) {
                    // The old manager is paused before it is destroyed, following the same order
                    // as the activity lifecycle.
                    mReactInstanceManager.onPause();
                    mReactInstanceManager.onDestroy();
                }
                mReactRootView = newRoot;
                mReactInstanceManager = manager;
                // The new manager was built in BEFORE_RESUME, so it is resumed at once with this
                // activity.
                MainActivity.this.onResume();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the React developer options and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (mReactInstanceManager != null) {
            // React Native handles back first and calls invokeDefaultOnBackPressed when JavaScript
            // does not consume it.
            mReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Calls the Activity default directly; going through the overridden onBackPressed would
        // send the event back to React.
        super.onBackPressed();
    }

    @Override 
    protected void onPause() { 
        super.onPause();

        if (mReactInstanceManager != null) {
            // Keeps the manager's lifecycle in step with the activity so React can pause its work.
            mReactInstanceManager.onPause();
        } 
    } 

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mReactInstanceManager != null) {
            mReactInstanceManager.onDestroy();
        }
    }

    @Override 
    protected void onResume() { 
        super.onResume();

        if(mReactInstanceManager != null) {
            // Passes this activity as the back-button handler, so invokeDefaultOnBackPressed is
            // where unhandled back presses end up.
            mReactInstanceManager.onResume(this, this);
        } 
    } 

    @Override
    protected void onNewIntent(Intent intent) {
        String messageTitle = intent.getStringExtra("message");
        boolean showPopUp = intent.getBooleanExtra("showPopUp", false);
        boolean silentPush = intent.getBooleanExtra("silent_push", false);


        WritableMap params = Arguments.createMap();
        // No React context exists before loading (the overlay dialog) or while one is created, so
        // there is no JavaScript to tell.
        ReactContext reactContext = mReactInstanceManager != null ? mReactInstanceManager.getCurrentReactContext() : null;
        if (reactContext == null) {
            return;
        }

        // A message takes priority over a silent push. Both message cases emit
        // gcm_message_received, and background is the inverse of showPopUp: showPopUp true gives
        // background false.
        if (messageTitle != null) {
            params.putString("message", messageTitle);
            String messageUUid = intent.getStringExtra("message_uuid");
            params.putString("message_uuid", messageUUid);
            if (showPopUp)
            {
                params.putBoolean("background", false);
                reactContext
                        .getJSModule(RCTDeviceEventEmitter.class)
                        .emit("gcm_message_received", params);
            } else {
                params.putBoolean("background", true);
                reactContext
                        .getJSModule(RCTDeviceEventEmitter.class)
                        .emit("gcm_message_received", params);
            }
        } else if (silentPush) {
            // A silent push only passes its db_url on to JavaScript as a silent_push event.
            String db_url = intent.getStringExtra("db_url");
            params.putString("db_url", db_url);
            reactContext
                    .getJSModule(RCTDeviceEventEmitter.class)
                    .emit("silent_push", params);
        }
    }

    /**
     * Returns null until some MainActivity has run onCreate.
     */
    public static GeofencingClient getGeofencingClient() {
        return mGeofencingClient;
    }
}
