/*
 * Drives the Shell native module through the React context of a Robolectric-started MainActivity.
 * It checks which bundle a later launch loads, how reloading swaps the React instance, what the
 * module reports, and how installBundle downloads. Each test begins from the fresh first launch
 * that firstLaunch sets up. Shell calls go by method name through the context, and relaunch builds
 * a second MainActivity so its instance's source URL shows the choice made from the state that
 * earlier calls saved.
 */
package com.seldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.seldedex.bundle.BundleManagement;
import com.seldedex.bundle.ValidatedBundles;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The bundle chosen at launch, reloading a bundle, and the Shell module. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final String SHIPPED = "assets://main.android.jsbundle";
    private MainActivity activity;
    private ReactContext context;

    @Before
    public void firstLaunch() {
        // Runs before every test, so each test starts with the activity and React context of a
        // first launch.
        activity = AppHost.start().get();
        context = AppHost.reactContext(activity);
    }

    private void shell(String method, Object... args) {
        // The Shell module method is looked up by its string name, so a typo fails only when the
        // test runs; args are passed on in order.
        context.invokeNativeMethod("Shell", method, args);
    }

    private String bundleFile(String id) throws Exception {
        // Uses the layout bundles/<id>/main.android.jsbundle, the same path the install test reads
        // back; mkdirs is needed because Files.write does not create the id folder.
        File file = new File(activity.getDir("bundles", Context.MODE_PRIVATE), id + "/main.android.jsbundle");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "bundle".getBytes(StandardCharsets.UTF_8));
        // Tests compare this absolute path with getSourceUrl, so the file's content is never
        // checked.
        return file.getAbsolutePath();
    }

    /** A later launch of the app, as Android would start it again. */
    private String relaunch() {
        // setup() takes the new activity through create, start and resume, as a fresh launch by
        // Android would.
        return AppHost.instance(Robolectric.buildActivity(MainActivity.class).setup().get()).getSourceUrl();
    }

    private ValidatedBundles bundles() {
        // A new ValidatedBundles on each call, always built on the first activity.
        return new ValidatedBundles(activity);
    }

    @Test
    public void firstLaunchUsesTheShippedBundleAndALaterOneANewerDownload() throws Exception {
        assertEquals(SHIPPED, AppHost.instance(activity).getSourceUrl());
        assertEquals("1.0.0", bundles().getCurrentBundleId());
        assertTrue(bundles().isValidBundle("1.0.0"));

        // Marking comes before the file exists; validity applies to whichever id is marked current
        // at the time.
        shell("markBundleAsCurrent", "1.2.0");
        String downloaded = bundleFile("1.2.0");
        // Not valid until it has run and validated itself.
        assertEquals(SHIPPED, relaunch());
        // Validates 1.2.0, the id still marked current, so the next launch loads the downloaded
        // file.
        shell("validateBundle");
        assertEquals(downloaded, relaunch());
    }

    @Test
    public void invalidNewerBundleFallsBackToTheFirstValidOne() throws Exception {
        shell("markBundleAsCurrent", "1.2.0");
        bundleFile("1.2.0");
        // Invalidates 1.2.0, the current id, so the launch falls back to the shipped bundle.
        shell("invalidateBundle");
        assertEquals(SHIPPED, relaunch());

        // With the shipped bundle no longer valid, the first valid download is loaded.
        shell("markBundleAsCurrent", "1.0.0");
        shell("invalidateBundle");
        shell("markBundleAsCurrent", "1.1.0");
        String first = bundleFile("1.1.0");
        shell("markBundleAsCurrent", "1.2.0");
        shell("invalidateBundle");
        // None valid at all: the shipped bundle.
        assertEquals(SHIPPED, relaunch());
        // State now: 1.0.0 and 1.2.0 invalid, 1.1.0 has a file. Validating 1.1.0 and marking the
        // invalid 1.2.0 current makes the launch pick 1.1.0's file.
        shell("markBundleAsCurrent", "1.1.0");
        shell("validateBundle");
        shell("markBundleAsCurrent", "1.2.0");
        assertEquals(first, relaunch());
    }

    @Test
    public void shippedBundleWhenNotNewerMissingOrAfterAShellUpdate() throws Exception {
        // 0.9.0 is older than the shipped 1.0.0, so it is skipped and the current id reads 1.0.0
        // again.
        shell("markBundleAsCurrent", "0.9.0");
        bundleFile("0.9.0");
        assertEquals(SHIPPED, relaunch());
        assertEquals("1.0.0", bundles().getCurrentBundleId());

        // Valid but with no file on disk, so the shipped bundle is used.
        shell("markBundleAsCurrent", "1.5.0");
        shell("validateBundle");
        assertEquals(SHIPPED, relaunch());

        shell("markBundleAsCurrent", "1.2.0");
        bundleFile("1.2.0");
        // Stores an app version of 0.9, unlike the appVersion 1.0.0 the module reports; the test
        // treats this mismatch as a shell update.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("app_version", "0.9").commit();
        assertEquals(SHIPPED, relaunch());
    }

    @Test
    public void reloadBundleBuildsANewResumedInstanceFromTheDownload() throws Exception {
        ReactInstanceManager before = AppHost.instance(activity);
        String downloaded = bundleFile("1.3.0");

        // Expected to stop the old instance (BEFORE_CREATE) and resume a new one built from the
        // 1.3.0 file.
        shell("reloadBundle", "1.3.0");

        ReactInstanceManager after = AppHost.instance(activity);
        assertNotSame(before, after);
        assertEquals(LifecycleState.BEFORE_CREATE, before.getLifecycleState());
        assertEquals(downloaded, after.getSourceUrl());
        assertEquals(LifecycleState.RESUMED, after.getLifecycleState());
    }

    @Test
    public void shellReportsAndMarksBundles() {
        AtomicReference<Object[]> result = new AtomicReference<>();
        shell("markBundleAsCurrent", "1.4.0");
        // The callback's arguments arrive as one Object[]: null first for no error, then the
        // value.
        shell("currentBundleWithCallback", (com.facebook.react.bridge.Callback) result::set);
        assertArrayEquals(new Object[] {null, "1.4.0"}, result.get());
        shell("invalidateBundle");
        assertFalse(bundles().isValidBundle("1.4.0"));
        shell("validateBundle");
        assertTrue(bundles().isValidBundle("1.4.0"));

        shell("shellVersionWithCallback", (com.facebook.react.bridge.Callback) result::set);
        assertArrayEquals(new Object[] {null, "1.0.0"}, result.get());
        shell("buildUUIDWithCallback", (com.facebook.react.bridge.Callback) result::set);
        assertArrayEquals(new Object[] {null, activity.getString(R.string.build_uuid)}, result.get());
        // The constants must match what the callbacks returned: 1.4.0 as marked, shell and app
        // version 1.0.0.
        Map<String, Object> constants = context.getNativeModule(BundleManagement.class).getConstants();
        assertEquals("1.4.0", constants.get("currentBundle"));
        assertEquals("1.0.0", constants.get("shellVersion"));
        assertEquals(activity.getString(R.string.build_uuid), constants.get("buildUUID"));
        assertEquals("1.0.0", constants.get("appVersion"));
    }

    @Test
    public void installBundleDownloadsIntoTheVersionFolderAndReportsMetrics() throws Exception {
        // Port 0 lets the system pick a free port, read back when building base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bundle.js", exchange -> {
            // 12 bytes in UTF-8, which the ContentLength metric must equal.
            byte[] body = "var app = 1;".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Object[] ok = install(base + "/bundle.js", "2.0.0");
            assertNull(ok[0]);
            ReadableMap result = (ReadableMap) ok[1];
            assertEquals("200", result.getMap("attributes").getString("StatusCode"));
            assertTrue(result.getMap("attributes").hasKey("ConnectionType"));
            assertEquals(12, result.getMap("metrics").getInt("ContentLength"));
            assertTrue(result.getMap("metrics").getDouble("Duration") >= 0);
            assertEquals("var app = 1;", new String(Files.readAllBytes(new File(
                    activity.getDir("bundles", Context.MODE_PRIVATE), "2.0.0/main.android.jsbundle").toPath()),
                    StandardCharsets.UTF_8));

            // No context serves /none.js, so the server answers 404; the callback then gets a
            // single error map holding the status and an error text.
            Object[] missing = install(base + "/none.js", "2.0.1");
            assertEquals(1, missing.length);
            assertEquals("404", ((ReadableMap) missing[0]).getMap("attributes").getString("StatusCode"));
            assertTrue(((ReadableMap) missing[0]).getString("error").contains("404"));
        } finally {
            // The server is stopped before the path check below, which must fail before any
            // request is made.
            server.stop(0);
        }

        try {
            // "../x" would resolve beside the bundles folder; the call must throw
            // IllegalArgumentException and create nothing there.
            install(base + "/bundle.js", "../x");
            throw new AssertionError("a version outside the bundles folder was accepted");
        } catch (IllegalArgumentException refused) {
            assertFalse(new File(activity.getDir("bundles", Context.MODE_PRIVATE).getParentFile(), "x").exists());
        }
    }

    private Object[] install(String url, String version) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        shell("installBundle", url, version, (com.facebook.react.bridge.Callback) result::set);
        // The callback may fire after invokeNativeMethod returns, so this waits through
        // AppHost.idleUntil until a result is set.
        AppHost.idleUntil(() -> result.get() != null);
        return result.get();
    }
}
