/*
 * Drives the activity-bound native modules under Robolectric by calling them through the React
 * context by module and method name. It then checks what reached Android: intents started, window
 * flags and colour, map markers, and events sent to JavaScript. Callback and promise values gather
 * in one list in arrival order, and the system's permission screen is answered by hand.
 */
package com.seldedex;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Permissions, calendar, keep awake, map view, share and status bar. */
@RunWith(RobolectricTestRunner.class)
public class ActivityModulesTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";
    /**
     * Intent extra key under which the permission request carries the names asked for; answer
     * sends the names back under the same key.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * JUnit makes a new test instance for each test, so every test starts its own activity and
     * React context.
     */
    private final MainActivity activity = AppHost.start().get();
    private final ReactApplicationContext context = (ReactApplicationContext) AppHost.reactContext(activity);
    private final List<Object> results = new ArrayList<>();

    /** A map as JavaScript passes it, from keys and values. */
    private static WritableMap map(Object... pairs) {
        WritableMap map = Arguments.createMap();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        // Every number is stored as a double, as JavaScript numbers are, so 1700000000 becomes
        // 1.7E9.
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            if (pairs[i + 1] instanceof Number) {
                map.putDouble(key, ((Number) pairs[i + 1]).doubleValue());
            } else if (pairs[i + 1] instanceof Boolean) {
                map.putBoolean(key, (Boolean) pairs[i + 1]);
            } else {
                map.putString(key, (String) pairs[i + 1]);
            }
        }
        return map;
    }

    private void call(String module, String method, Object argument) {
        // A callback with two or more arguments is recorded as its first two joined by a space, so
        // a permission answer becomes one string of names, then results. A callback with one
        // argument is recorded as is.
        context.invokeNativeMethod(module, method, argument,
                (Callback) a -> results.add(a.length > 1 ? a[0] + " " + a[1] : a[0]));
    }

    private Object get(String module, String method) {
        // Removing the last entry relies on the promise resolving before invokeNativeMethod
        // returns. If nothing was added, remove on the empty list throws
        // IndexOutOfBoundsException.
        context.invokeNativeMethod(module, method, new PromiseImpl(a -> results.add(a[0]), null));
        return results.remove(results.size() - 1);
    }

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** The system's permission screen answers, handed to the activity as Android does. */
    private void answer(String[] asked, int... grantResults) {
        // Takes the pending request started for a result and checks it asked for exactly these
        // names, in order. It then replies with the same names and the grant codes, 0 for granted
        // and -1 for denied.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(asked, request.getStringArrayExtra(NAMES));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults));
    }

    @Test
    public void permissionsHeldAnsweredAtOnceElseTheSystemsAnswerReachesTheCallback() {
        WritableArray names = Arguments.createArray();
        names.pushString("CAMERA");
        names.pushString("READ_CONTACTS");
        String[] both = {CAMERA, CONTACTS};
        call("BbPermissions", "grantPermissions", names);
        // Nothing arrives at request time; the callback waits for the system's answer.
        assertEquals(0, results.size());
        answer(both, 0, -1);
        call("BbPermissions", "grantPermissions", names);
        answer(both, -1, -1);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        call("BbPermissions", "grantPermissions", names);
        // With CAMERA already granted, only READ_CONTACTS is asked for and reported.
        answer(new String[] {CONTACTS}, -1);
        shadowOf(activity.getApplication()).grantPermissions(both);
        // With both permissions held, no request is started and the callback fires at once, with
        // the short names as passed and 0,0.
        call("BbPermissions", "grantPermissions", names);

        names.pushString("TELEPATHY");
        // An unknown name gives the callback a one-key map with a message instead of names and
        // results.
        call("BbPermissions", "grantPermissions", names);

        assertEquals(List.of(CAMERA + "," + CONTACTS + " 0,-1", CAMERA + "," + CONTACTS + " -1,-1",
                CONTACTS + " -1", "CAMERA,READ_CONTACTS 0,0"), results.subList(0, 4));
        assertEquals("{message=Unknown permission: TELEPATHY}", results.get(4).toString());
    }

    @Test
    public void calendarCreateEventOpensTheInsertScreen() {
        // Times go in as seconds and the insert intent carries milliseconds: 1700000000 becomes
        // 1700000000000.
        call("BBDCalendar", "createEvent",
                map("start_time", 1700000000, "end_time", 1700003600, "title", "Tour", "all_day", true));
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.item/event", insert.getType());
        assertEquals(1700000000000L, insert.getLongExtra("beginTime", 0));
        assertEquals(1700003600000L, insert.getLongExtra("endTime", 0));
        assertEquals("Tour", insert.getStringExtra("title"));
        assertTrue(insert.getBooleanExtra("allDay", false));

        // With no title and no all_day, the intent gets "New Event" and false. Each createEvent
        // answers true to its callback.
        call("BBDCalendar", "createEvent", map("start_time", 1800000000, "end_time", 1800000600));
        insert = started();
        assertEquals("New Event", insert.getStringExtra("title"));
        assertEquals(false, insert.getBooleanExtra("allDay", true));
        assertEquals(List.of(true, true), results);
    }

    @Test
    public void keepAwakeSetsAndClearsTheWindowFlag() {
        context.invokeNativeMethod("KeepAwakeAndroid", "setKeepScreenOn", true);
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        assertEquals("true", get("KeepAwakeAndroid", "getKeepScreenOn"));
        context.invokeNativeMethod("KeepAwakeAndroid", "setKeepScreenOn", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        assertEquals("false", get("KeepAwakeAndroid", "getKeepScreenOn"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapAnnotationsBecomeMarkersAndInfoWindowTapsReachJavaScript() {
        ViewManager<MapView> manager = context.getViewManagers().get(0);
        MapView view = manager.createView(new ThemedReactContext(context, activity));
        WritableArray annotations = Arguments.createArray();
        annotations.pushMap(map("latitude", 51.5, "longitude", -0.12, "id", "a1", "title", "London"));
        annotations.pushMap(map("latitude", 48.85, "longitude", 2.35, "id", "b2", "title", "Paris"));
        WritableMap props = Arguments.createMap();
        props.putArray("annotations", annotations);
        manager.updateProperties(view, props);
        // Runs the work the property update posted to the main looper, so markers and camera are
        // in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        GoogleMap map = view.getMap();
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertTrue(map.getCamera().bounds.contains(new LatLng(51.5, -0.12)));
        assertTrue(map.getCamera().bounds.contains(new LatLng(48.85, 2.35)));
        // Markers set before layout: the camera fits them in the screen's size.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, map.getCamera().width);
        assertTrue(map.clickInfoWindow(markers.get(1)));
        // Tapping the second marker's info window sends one mapclick event carrying only that
        // annotation's id and title.
        assertEquals("[{id=b2, title=Paris}]", AppHost.events(context, "mapclick").toString());

        annotations = Arguments.createArray();
        annotations.pushMap(map("latitude", 40.7, "longitude", -74.0, "id", "c3", "title", "New York"));
        props.putArray("annotations", annotations);
        manager.updateProperties(view, props);
        // A new annotations array replaces the old markers instead of adding to them.
        assertEquals(1, map.getMarkers().size());
        props.putArray("annotations", Arguments.createArray());
        manager.updateProperties(view, props);
        assertEquals(0, map.getMarkers().size());
        // An empty array removes every marker but leaves the camera still framing New York.
        assertTrue(map.getCamera().bounds.contains(new LatLng(40.7, -74.0)));
    }

    @Test
    public void shareShowsAChooser() {
        context.invokeNativeMethod("Share", "show", map("text", "A tour", "url", "https://example.org/tour"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser as EXTRA_INTENT. With a url present, the text
        // becomes the subject and the url the text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A tour", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.org/tour", share.getStringExtra(Intent.EXTRA_TEXT));

        context.invokeNativeMethod("Share", "show", map("text", "Only text"));
        share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a url, the text itself goes into EXTRA_TEXT.
        assertEquals("Only text", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusBarColourSetReadAndRefusedWithoutHash() {
        context.invokeNativeMethod("StatusBarAndroid", "setColor", "#3F51B5");
        // "#3F51B5" sets the colour with full alpha, 0xFF3F51B5, and the getter returns the same
        // string.
        assertEquals(0xFF3F51B5, activity.getWindow().getStatusBarColor());
        assertEquals("#3F51B5", get("StatusBarAndroid", "getStatusBarColor"));
        // A colour without the leading hash is expected to throw IllegalArgumentException through
        // the bridge.
        assertThrows(IllegalArgumentException.class,
                () -> context.invokeNativeMethod("StatusBarAndroid", "setColor", "3F51B5"));
    }
}
