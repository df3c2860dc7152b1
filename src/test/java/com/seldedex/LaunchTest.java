package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** J1: the launch builds the React instance with every package and starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchBuildsEveryPackageAndStartsTheApp() {
        MainActivity activity = AppHost.start().get();
        ReactContext context = AppHost.reactContext(activity);

        assertEquals("seldedex", AppHost.rootView(activity).getJSModuleName());
        assertEquals(new HashSet<>(Arrays.asList("Events", "ReceivedMessages", "AWSAnalytics", "Share", "Beacon",
                "GcmRegistration", "FileSystemHelpers", "Shell", "RNAudioPlayer", "StatusBarAndroid", "BBDCalendar",
                "KeepAwakeAndroid", "Geofence", "BbPermissions", "RaygunUtils")), context.getNativeModules().keySet());
        assertEquals(1, context.getViewManagers().size());
        assertEquals("RCTAndroidMap", context.getViewManagers().get(0).getName());
        assertEquals("false", ApplicationData.applicationOnPause);
        assertTrue(AppHost.events(context, "resume").contains("active"));
    }

    @Test
    public void backWithNoJavaScriptHandlerFinishesTheActivity() {
        MainActivity activity = AppHost.start().get();

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
