/*
 * Tests region monitoring end to end. Beacons go through the android-beacon-library's
 * BeaconManager with a shadowed Bluetooth adapter, beacons from a version URL are monitored after
 * BOOT_COMPLETED, and geofences go through the geofencing client MainActivity exposes. A local
 * HTTP server answers the version URL with two beacons, any /beacons/ path with two messages and
 * anything else with an empty body. It logs every request as method, path and body into requests.
 * Tests act as the radio or location service by calling the library's monitor notifier or sending
 * the registered PendingIntent, then compare the requests, callback values and notifications that
 * follow.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.seldedex.beacon.BeaconBroadcastReceiver;
import com.seldedex.geofence.GeofenceTransitionsIntentService;
import com.sun.net.httpserver.HttpServer;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Beacons (the real android-beacon-library), beacons monitored after boot, geofences. */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    /**
     * Device UUID given to every beacon region; it becomes each region's first identifier.
     */
    private static final String DEVICE = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * The notifications expected, in the format notifications builds: title, text, the activity
     * opened and the message_uuid, one for each message a /beacons/ path returns.
     */
    private static final String MESSAGES = "[Seldedex: Welcome -> .MainActivity m1, Seldedex: Coffee -> .MainActivity m2]";
    // The version URL's answer waits for this, 5 s at most.
    private final CompletableFuture<Void> release = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
    /**
     * Thread-safe, because the server handler adds from its own thread while put polls with a
     * timeout.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Values received by beacon callbacks, each written as the event name then the value.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The library's singletons and the app's statics outlive a test in this JVM: start afresh.
        field(BeaconManager.class, "client").set(null, null);
        field(MonitoringStatus.class, "sInstance").set(null, null);
        field(BeaconBroadcastReceiver.class, "consumer").set(null, null);
        field(Class.forName("com.seldedex.beacon.BeaconApi"), "versionUrl").set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path; /version blocks on release before answering, so a test
        // can hold that answer back.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            if (path.equals("/version")) {
                release.join();
            }
            // Logged before the reply is sent, so by the time the caller has its response the
            // request is already in requests.
            requests.add(exchange.getRequestMethod() + " " + path + new String(exchange.getRequestBody().readAllBytes()));
            // Bodies are written with single quotes and turned into JSON's double quotes; only the
            // hall beacon carries a major.
            byte[] body = (path.equals("/version") ? "{'beacons': [{'uuid': 'gate', 'device_uuid': '" + DEVICE
                    + "'}, {'uuid': 'hall', 'device_uuid': '" + DEVICE + "', 'major': '7'}]}"
                    : path.startsWith("/beacons/") ? "[{'title': 'Welcome', 'uuid': 'm1'}, {'title': 'Coffee', 'uuid': 'm2'}]"
                    : "").replace('\'', '"').getBytes();
            // A length of -1 tells HttpServer to send no body at all, whereas 0 would mean
            // chunked.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Bluetooth LE is present and enabled so the library will monitor; a test later turns the
        // adapter off to see monitoring refused.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private BeaconManager manager() {
        return BeaconManager.getInstanceForApplication(app);
    }

    private boolean background() throws Exception {
        // A private flag read by reflection, true while the library is in background scanning
        // mode.
        return (Boolean) field(BeaconManager.class, "mBackgroundMode").get(manager());
    }

    /**
     * Sets the message URL parts and the device id, so a message request for region r becomes
     * prefix + r + suffix + ?device_id=device-1, for example
     * /beacons/lobby/messages?device_id=device-1.
     */
    private ReactContext beaconUrls(ActivityController<MainActivity> controller) {
        ReactContext context = AppHost.reactContext(controller.get());
        context.invokeNativeMethod("Beacon", "setUrlPrefix", base + "/beacons/");
        context.invokeNativeMethod("Beacon", "setUrlSuffix", "/messages");
        context.invokeNativeMethod("Beacon", "setDeviceId", "device-1");
        return context;
    }

    private WritableMap map(String... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Idles the main looper first so pending monitoring starts and stops take effect. Regions are
     * keyed by unique id in a TreeMap, so toString lists them in name order.
     */
    private Map<String, Region> monitored() {
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Region> regions = new TreeMap<>();
        manager().getMonitoredRegions().forEach(r -> regions.put(r.getUniqueId(), r));
        return regions;
    }

    /**
     * Reports this package as the only running process, either foreground or cached; the beacon
     * test switches it between entries to get callbacks or notifications.
     */
    private void inFront(boolean front) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.importance = front ? info.IMPORTANCE_FOREGROUND : info.IMPORTANCE_CACHED;
        info.pkgList = new String[] {app.getPackageName()};
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    /**
     * One entry per posted notification: title, text, then the short activity class and
     * message_uuid of its content intent.
     */
    private String notifications() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.add(n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT) + " -> "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + " "
                    + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("message_uuid"));
        }
        return out.toString();
    }

    private void boot() {
        // Broadcast to the app's receivers, as the system does once boot completes.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void beaconRegionsReachCallbacksInFrontAndNotificationsBehind() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        ReactContext context = beaconUrls(controller);
        // As with the bridge, a callback may be invoked once only: one is added for each event awaited.
        for (String event : "determinedRegionState determinedRegionState determinedRegionState enteredRegion enteredRegion exitedRegion".split(" ")) {
            AtomicBoolean invoked = new AtomicBoolean();
            context.invokeNativeMethod("Beacon", "addCallback", (Callback) args -> {
                assertFalse(invoked.getAndSet(true));
                seen.add(event + " " + args[0]);
            }, event);
        }
        // Without major or minor, the region's second and third identifiers are null.
        context.invokeNativeMethod("Beacon", "startMonitoringForRegion", map("uuid", "lobby", "device_uuid", DEVICE));
        context.invokeNativeMethod("Beacon", "startMonitoringForRegion",
                map("uuid", "desk", "device_uuid", DEVICE, "major", "1", "minor", "2"));
        Map<String, Region> regions = monitored();
        assertEquals("{desk=id1: " + DEVICE + " id2: 1 id3: 2, lobby=id1: " + DEVICE + " id2: null id3: null}", regions.toString());

        // The radio: the library calls the monitor notifier the app set.
        MonitorNotifier radio = manager().getMonitoringNotifier();
        inFront(true);
        // Two entries, lobby in front and desk behind, each make one GET for their region. Between
        // them they give the two enteredRegion callbacks and the two notifications in MESSAGES.
        radio.didEnterRegion(regions.get("lobby"));
        inFront(false);
        radio.didEnterRegion(regions.get("desk"));
        // The exit and the state change reach their callbacks with the region's identifier and
        // make no request.
        radio.didExitRegion(regions.get("lobby"));
        radio.didDetermineStateForRegion(MonitorNotifier.INSIDE, regions.get("desk"));
        assertEquals("[GET /beacons/lobby/messages?device_id=device-1, GET /beacons/desk/messages?device_id=device-1]",
                requests.toString());
        // The first two states are the library's own, asked for when monitoring starts.
        assertEquals("[determinedRegionState {identifier=lobby, regionState=outside}, determinedRegionState {identifier=desk, "
                + "regionState=outside}, enteredRegion {title=Welcome, message_uuid=m1}, enteredRegion {title=Coffee, message_uuid=m2}, "
                + "exitedRegion {identifier=lobby}, determinedRegionState {identifier=desk, regionState=inside}]", seen.toString());
        assertEquals(MESSAGES, notifications());

        // Stopping clears every monitored region, and with Bluetooth off a new start adds none.
        context.invokeNativeMethod("Beacon", "stopMonitoringAllRegions");
        assertTrue(monitored().isEmpty());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        context.invokeNativeMethod("Beacon", "startMonitoringForRegion", map("uuid", "lobby", "device_uuid", DEVICE));
        assertTrue(monitored().isEmpty());
        // In front the library scans in foreground mode, and it switches to background once the
        // activity pauses.
        assertFalse(background());
        controller.pause();
        assertTrue(background());
    }

    @Test
    public void bootMonitorsTheVersionUrlBeaconsInBackground() throws Exception {
        AppHost.bindBeaconService();
        // A fresh boot, no version URL known: bound in background mode, nothing monitored.
        boot();
        assertTrue(monitored().isEmpty());
        assertTrue(manager().isAnyConsumerBound() && background());
        // The scan gaps the app sets: 2300 ms between foreground scans and 60000 ms between
        // background scans.
        assertEquals(2300L, field(BeaconManager.class, "foregroundBetweenScanPeriod").get(manager()));
        assertEquals(60000L, field(BeaconManager.class, "backgroundBetweenScanPeriod").get(manager()));

        ActivityController<MainActivity> controller = AppHost.start();
        // A version URL saved while the app runs is what the next boot uses to fetch its beacon
        // list.
        beaconUrls(controller).invokeNativeMethod("Beacon", "setVersionUrl", base + "/version");
        controller.pause().stop().destroy();
        // After destroy no consumer stays bound.
        assertFalse(manager().isAnyConsumerBound());
        boot();
        // The service connects on the main thread, which goes on while the version URL is slow.
        assertTrue(monitored().isEmpty());
        release.complete(null);
        // Once the version answer arrives its two beacons are monitored; idleUntil keeps idling
        // until then.
        AppHost.idleUntil(() -> monitored().size() == 2);
        Map<String, Region> regions = monitored();
        assertEquals("{gate=id1: " + DEVICE + " id2: null id3: null, hall=id1: " + DEVICE + " id2: 7 id3: null}", regions.toString());
        assertTrue(background());
        manager().getMonitoringNotifier().didEnterRegion(regions.get("gate"));
        assertEquals(MESSAGES, notifications());

        // A boot with monitoring already set up does not fetch the version again: the only
        // requests are the first version GET and the gate message GET.
        boot();
        monitored();
        assertEquals("[GET /version, GET /beacons/gate/messages?device_id=device-1]", requests.toString());
    }

    /**
     * Calls a Geofence method with a promise appended. Resolve adds its value and reject adds
     * rejected, so the result reads like [true] or [rejected], provided the promise settles before
     * invokeNativeMethod returns.
     */
    private String call(ReactContext context, String method, Object... args) {
        List<Object> out = new ArrayList<>();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = new PromiseImpl(a -> out.add(a[0]), a -> out.add("rejected"));
        context.invokeNativeMethod("Geofence", method, all);
        return out.toString();
    }

    /**
     * radius is put as the double 150, while the coordinates stay strings.
     */
    private WritableMap place(String lat, String lon, String uuid) {
        WritableMap map = map("latitude", lat, "longitude", lon, "uuid", uuid);
        map.putDouble("radius", 150);
        return map;
    }

    // The location service's broadcast, through the PendingIntent the app registered.
    private void transition(int transition, int error, String... ids) throws Exception {
        // Sends the PendingIntent the app registered, carrying the transition type, error code and
        // triggering ids as the location service would, then idles so the app's handling runs.
        registered().send(app, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, error).putExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Built with the same context, request code 0 and intent as the app's, so it matches the
     * registered PendingIntent and can be used to look up its geofences.
     */
    private PendingIntent registered() {
        return PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Waits up to 10 s for the next request and checks that it is a PUT to /regions/ followed by
     * id, which is a regex. Its JSON body must hold the single key with a date-time stamp of the
     * form 20dd-dd-ddT. Returns the part before the body, for example PUT /regions/r-paris.
     */
    private String put(String id, String key) throws Exception {
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertTrue(request, request.matches("PUT /regions/" + id + "\\{\"" + key + "\":\"20\\d\\d-\\d\\d-\\d\\dT.+\"}"));
        return request.substring(0, request.indexOf('{'));
    }

    @Test
    public void geofencesAreMonitoredAndTransitionsPutToTheRegionUrl() throws Exception {
        ReactContext context = AppHost.reactContext(AppHost.start().get());
        assertEquals("[true]", call(context, "init", base + "/regions/"));
        assertEquals("[true]", call(context, "setLocation", place("51.5072", "-0.1276", "r-london")));
        assertEquals("[true]", call(context, "setLocation", place("48.8566", "2.3522", "r-paris")));
        // Berlin lacks a longitude and radius, so setLocation rejects it.
        assertEquals("[rejected]", call(context, "setLocation", map("latitude", "52.52", "uuid", "r-berlin")));
        // Starting to monitor rejects until fine location permission is granted.
        assertEquals("[rejected]", call(context, "startMonitoringForRegions"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("[true]", call(context, "startMonitoringForRegions"));
        // Only the two valid places are registered with the geofencing client.
        assertEquals(2, MainActivity.getGeofencingClient().getGeofences(registered()).size());

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, -1, "r-london", "r-paris");
        // The two PUTs may arrive in either order, so they are compared as a sorted set.
        assertEquals("[PUT /regions/r-london, PUT /regions/r-paris]",
                new TreeSet<>(List.of(put("r-\\w+", "last_entry"), put("r-\\w+", "last_entry"))).toString());
        // An error or a dwell sends nothing: the next request is the exit's.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "r-paris");
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, -1, "r-paris");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, -1, "r-paris");
        // Exits write their time under last_exit.
        put("r-paris", "last_exit");

        // cleanup removes every registered geofence.
        assertEquals("[true]", call(context, "cleanup"));
        assertTrue(MainActivity.getGeofencingClient().getAllGeofences().isEmpty());
    }
}
