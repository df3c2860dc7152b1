/*
 * Launches MainActivity under Robolectric and checks what the app builds and how it reacts. It
 * covers the React root view and its module name, the exact native modules and single view manager
 * registered, and font scaling. It also covers key and lifecycle handling forwarded to React, the
 * overlay-permission dialog shown when drawing over other apps is not allowed, and the region URL
 * kept in ApplicationData. AppHost supplies the activity controller, React context, instance
 * manager and the events emitted to JavaScript.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashSet;

/** The launch, the debug overlay dialog, keys and lifecycle, the region URL. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchBuildsEveryPackageAndStartsTheApp() {
        // A system font scale of 1.3 is set before launch so the test can see the app override it.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = AppHost.start().get();
        ReactContext context = AppHost.reactContext(activity);

        assertEquals("seldedex", AppHost.rootView(activity).getJSModuleName());
        // Compared as sets, so any module added or removed fails the test whatever the order.
        assertEquals(new HashSet<>(Arrays.asList("Events", "ReceivedMessages", "AWSAnalytics", "Share", "Beacon",
                "GcmRegistration", "FileSystemHelpers", "Shell", "RNAudioPlayer", "StatusBarAndroid", "BBDCalendar",
                "KeepAwakeAndroid", "Geofence", "BbPermissions", "RaygunUtils")), context.getNativeModules().keySet());
        assertEquals(1, context.getViewManagers().size());
        assertEquals("RCTAndroidMap", context.getViewManagers().get(0).getName());
        // The flag is held as a string, and it is false while the activity is in front.
        assertEquals("false", ApplicationData.applicationOnPause);
        assertEquals(Arrays.asList("active"), AppHost.events(context, "resume"));
        // The font scale is capped at 1.0.
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);
        assertEquals(activity.getResources().getDisplayMetrics().density,
                activity.getResources().getDisplayMetrics().scaledDensity, 0f);
    }

    @Test
    public void keysAndLifecycleReachReact() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        ReactInstanceManager instance = AppHost.instance(activity);
        ReactContext context = instance.getCurrentReactContext();

        // The menu key is consumed and opens React's developer options dialog once.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertEquals(1, instance.getDevOptionsDialogShownCount());

        controller.pause();
        assertEquals("true", ApplicationData.applicationOnPause);
        controller.resume();
        // A pause then a resume gives one background event and a second active resume event after
        // the one from launch.
        assertEquals(Arrays.asList("background"), AppHost.events(context, "pause"));
        assertEquals(Arrays.asList("active", "active"), AppHost.events(context, "resume"));

        // The back press ends with the activity finishing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingOverlayPermissionShowsTheDialogAndEditLoadsOnReturn() {
        // With the overlay permission missing, launching shows a dialog instead of loading React,
        // so the content view stays empty.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        // A push message tapped before the app has loaded: no React context to tell yet.
        controller.newIntent(new Intent().putExtra("message", "Hi"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.overlay_permissions_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.close_overlay_permissions_button),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.edit_overlay_permissions_button),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        // Edit starts the system overlay settings for this package, expecting a result, and closes
        // the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.seldedex", request.intent.getDataString());
        assertFalse(dialog.isShowing());

        // The permission is granted before the result arrives, so handling the result goes on to
        // load the root view.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals("seldedex", AppHost.rootView(activity).getJSModuleName());
    }

    @Test
    public void regionUrlIsStoredAndReadBack() {
        AppHost.start();
        // Empty before any URL has been set.
        assertEquals("", ApplicationData.getRegionUrl());

        ApplicationData.setRegionUrl("http://127.0.0.1:8080/regions/");

        assertEquals("http://127.0.0.1:8080/regions/", ApplicationData.getRegionUrl());
    }
}
