package com.seldedex.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.seldedex.AppHost;
import com.seldedex.ApplicationData;
import com.seldedex.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J18: geofences registered from JavaScript; transitions PUT to the region URL. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final BlockingQueue<String> puts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String url;
    private Application app;
    private ReactContext context;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            puts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/regions/";
        app = RuntimeEnvironment.getApplication();
        context = AppHost.reactContext(AppHost.start().get());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String call(String method, Object... args) {
        List<String> out = new ArrayList<>();
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = new PromiseImpl(a -> out.add(String.valueOf(a[0])), a -> out.add("rejected"));
        context.invokeNativeMethod("Geofence", method, all);
        return String.join(",", out);
    }

    private WritableMap region(String lat, String lon, String uuid) {
        WritableMap map = Arguments.createMap();
        map.putString("latitude", lat);
        if (lon != null) {
            map.putString("longitude", lon);
        }
        map.putDouble("radius", 150);
        map.putString("uuid", uuid);
        return map;
    }

    /** The location service's broadcast through the PendingIntent the app registered. */
    private void transition(PendingIntent registered, int transition, int error, String... ids) throws Exception {
        Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, error)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, ids);
        registered.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void regionsAreMonitoredAndTransitionsPutToTheRegionUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("true", call("init", url));
        assertEquals(url, ApplicationData.getRegionUrl());
        assertEquals("true", call("setLocation", region("51.5072", "-0.1276", "r-london")));
        assertEquals("true", call("setLocation", region("48.8566", "2.3522", "r-paris")));
        assertEquals("rejected", call("setLocation", region("52.52", null, "r-nolon")));
        assertEquals("rejected", call("setLocation", region("north", "13.40", "r-bad")));
        assertEquals("true", call("startMonitoringForRegions"));

        PendingIntent registered = PendingIntent.getBroadcast(app, 0,
                new Intent(app, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        List<String> ids = new ArrayList<>();
        for (Geofence g : MainActivity.getGeofencingClient().getGeofences(registered)) {
            ids.add(g.getRequestId() + "@" + g.getLatitude() + "," + g.getLongitude() + "/" + g.getRadius());
        }
        assertEquals(List.of("r-london@51.5072,-0.1276/150.0", "r-paris@48.8566,2.3522/150.0"), ids);

        transition(registered, Geofence.GEOFENCE_TRANSITION_ENTER, -1, "r-london", "r-paris");
        String first = puts.poll(10, TimeUnit.SECONDS) + "\n" + puts.poll(10, TimeUnit.SECONDS);
        assertTrue(first, first.matches("(?s)PUT /regions/r-(london|paris) \\{\"last_entry\":\"\\d{4}-.*\"}\n"
                + "PUT /regions/r-(london|paris) \\{\"last_entry\":\"\\d{4}-.*\"}"));
        assertTrue(first.contains("r-london") && first.contains("r-paris"));

        // An error event sends nothing: the next request is the exit's.
        transition(registered, Geofence.GEOFENCE_TRANSITION_EXIT, 1000, "r-paris");
        transition(registered, Geofence.GEOFENCE_TRANSITION_EXIT, -1, "r-paris");
        String exit = puts.poll(10, TimeUnit.SECONDS);
        assertTrue(exit, exit.matches("PUT /regions/r-paris \\{\"last_exit\":\"\\d{4}-.*\"}"));

        assertEquals("true", call("cleanup"));
        assertTrue(MainActivity.getGeofencingClient().getAllGeofences().isEmpty());
        assertNull(puts.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void withoutLocationPermissionOrAKnownTransitionNothingHappens() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("init", url);
        call("setLocation", region("51.5072", "-0.1276", "r-london"));
        assertEquals("rejected", call("startMonitoringForRegions"));
        assertTrue(MainActivity.getGeofencingClient().getAllGeofences().isEmpty());

        PendingIntent registered = PendingIntent.getBroadcast(app, 0,
                new Intent(app, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        transition(registered, Geofence.GEOFENCE_TRANSITION_DWELL, -1, "r-london");
        assertNull(puts.poll(500, TimeUnit.MILLISECONDS));
    }
}
