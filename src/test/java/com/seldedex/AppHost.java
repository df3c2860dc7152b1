package com.seldedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;

import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric as Android would, with the phone's part done first: the overlay
 * permission granted and the beacon library's service ready to bind.
 */
public final class AppHost {
    private AppHost() {
    }

    public static ActivityController<MainActivity> start() {
        return start(null);
    }

    /** Starts the app from the given launch intent. */
    public static ActivityController<MainActivity> start(Intent intent) {
        // The overlay permission is granted here; launch() alone leaves that setting untouched for
        // tests that need it otherwise.
        ShadowSettings.setCanDrawOverlays(true);
        return launch(intent);
    }

    /** Launches MainActivity with no permission granted or taken away. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // The beacon service is bound before setup(), because setup() runs the activity through
        // create, start and resume.
        bindBeaconService();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Makes the beacon library's own service bindable, as it is on the phone. */
    public static void bindBeaconService() {
        Application app = RuntimeEnvironment.getApplication();
        // This is a real BeaconService, and its binder is what bindService hands back for that
        // component.
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeaconService.class), service.onBind(new Intent()));
    }

    /** The React root view the activity shows. */
    public static ReactRootView rootView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The React root view must be the content's first child; any other view there makes the
        // cast fail.
        return (ReactRootView) content.getChildAt(0);
    }

    public static ReactInstanceManager instance(Activity activity) {
        return rootView(activity).getReactInstanceManager();
    }

    public static ReactContext reactContext(Activity activity) {
        return instance(activity).getCurrentReactContext();
    }

    /** Runs the main looper until the condition holds, as background work posts back to it (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait is at most 1000 × 10 ms = 10 s. If the condition never holds, this returns
        // quietly and the caller's assertions must catch it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The data of each event of that name sent to JavaScript, in order. */
    public static List<Object> events(ReactContext context, String name) {
        List<Object> data = new ArrayList<>();
        // Events are kept in emission order and matched by exact name.
        for (ReactContext.Event event : context.getEmittedEvents()) {
            if (event.name.equals(name)) {
                data.add(event.data);
            }
        }
        return data;
    }
}
