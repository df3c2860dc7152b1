/*
 * Exercises the FileSystemHelpers module, called directly rather than through the bridge, against
 * a local HTTP server. setUp fills a 300 KiB body from a seeded Random, serves it at /db/new in
 * flushed 1024-byte chunks and launches the app. Each test installs a bundled database asset,
 * downloads into temp.sqlite, promotes that to platform.sqlite and queries file presence and
 * access. Every module answer lands in calls through one shared callback, so tests read results by
 * index in call order and use awaitCalls to wait for downloads that finish asynchronously.
 */
package com.seldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.seldedex.fs.FileSystemHelpers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Shipped and downloaded databases, file checks and constants (FileSystemHelpers). */
@RunWith(RobolectricTestRunner.class)
public class FileSystemHelpersTest {
    /**
     * Arguments of each callback invocation, in order; an empty array means success with no
     * values.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final Callback callback = args -> calls.add(args);
    /**
     * 300 KiB, a whole multiple of the 1024-byte chunk size, so the write loop never runs past the
     * end of the array.
     */
    private final byte[] body = new byte[300 * 1024];
    private HttpServer server;
    private String base;
    private ReactContext context;
    private FileSystemHelpers files;
    private File platform;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes every run, and they vary enough that a truncated or
        // shifted copy won't match.
        new Random(9).nextBytes(body);
        // Port 0 asks the system for any free port; base reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path gets the server's own 404.
        server.createContext("/db/new", exchange -> {
            // A length of 0 makes HttpServer use chunked transfer with no Content-Length, so the
            // client cannot know the size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, 1024);
                    // Flushing each 1 KiB chunk sends the body in many separate pieces rather than
                    // one write.
                    out.flush();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/db/";
        context = AppHost.reactContext(AppHost.start().get());
        files = context.getNativeModule(FileSystemHelpers.class);
        // Where the active database is expected; its folder does not exist until the install
        // creates it.
        platform = new File(context.getApplicationInfo().dataDir, "databases/platform.sqlite");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void installDownloadActivateAndCheckDatabases() throws Exception {
        assertEquals(context.getApplicationInfo().dataDir, files.getConstants().get("DocumentDirectoryPath"));
        // The constant is the string true, not a boolean.
        assertEquals("true", files.getConstants().get("threadedDownloadTask"));

        assertFalse(platform.getParentFile().exists());
        files.installShippedDatabase("platform", callback);
        try (InputStream shipped = context.getAssets().open("platform.sqlite")) {
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(platform.toPath()));
        }
        // A successful install calls back with no arguments.
        assertEquals(0, calls.get(0).length);

        files.loadDatabaseFromURL(base + "new", callback);
        // The download finishes on another thread; this waits for its callback, the second entry.
        awaitCalls(2);
        File temp = new File(platform.getParentFile(), "temp.sqlite");
        assertArrayEquals(body, Files.readAllBytes(temp.toPath()));
        // Success calls back with a null error first and a result map second, whose attributes
        // hold the status code as a string.
        assertNull(calls.get(1)[0]);
        ReadableMap result = (ReadableMap) calls.get(1)[1];
        assertEquals("200", result.getMap("attributes").getString("StatusCode"));
        List<Object> progress = AppHost.events(context, "downloadBytesWritten");
        // Progress events must arrive, but fewer of them than the 300 chunks written; the message
        // shows the events if this fails.
        assertTrue(progress.toString(), !progress.isEmpty() && progress.size() < body.length / 1024);

        files.makeTemporaryDatabaseActive(callback);
        assertEquals(0, calls.get(2).length);
        // Activation replaces platform.sqlite with the downloaded bytes.
        assertArrayEquals(body, Files.readAllBytes(platform.toPath()));

        String missing = platform.getParent() + "/other.sqlite";
        files.isFilePresent(platform.getPath(), callback);
        files.isFilePresent(missing, callback);
        files.hasFullAccessToFile(platform.getPath(), callback);
        files.hasFullAccessToFile(missing, callback);
        // Calls 3 to 6 ask about present, missing, present, missing, so odd indexes expect true: 3
        // gives true, 4 false, 5 true, 6 false, each after a null error.
        for (int i = 3; i < 7; i++) {
            assertArrayEquals(new Object[] {null, i % 2 == 1}, calls.get(i));
        }
    }

    @Test
    public void missingAssetFailedDownloadAndNoTemporaryDatabase() throws Exception {
        // No regions.sqlite asset ships, so the single callback argument is an error string naming
        // that file.
        files.installShippedDatabase("regions", callback);
        assertEquals(1, calls.get(0).length);
        assertTrue(((String) calls.get(0)[0]).contains("regions.sqlite"));

        // Only /db/new has a handler, so /db/gone gets a 404; the failure map comes first,
        // carrying the status and an error text that begins Server returned HTTP 404.
        files.loadDatabaseFromURL(base + "gone", callback);
        awaitCalls(2);
        ReadableMap failed = (ReadableMap) calls.get(1)[0];
        assertEquals("404", failed.getMap("attributes").getString("StatusCode"));
        assertTrue(failed.getString("error").startsWith("Server returned HTTP 404"));

        // With no temp.sqlite present, activation fails with one error argument and
        // platform.sqlite is not created.
        files.makeTemporaryDatabaseActive(callback);
        assertEquals(1, calls.get(2).length);
        assertTrue(((String) calls.get(2)[0]).contains("temp.sqlite"));
        assertFalse(platform.exists());
    }

    /**
     * Idles until at least count callbacks have arrived, then insists on exactly count, so a
     * duplicate callback fails the test.
     */
    private void awaitCalls(int count) throws InterruptedException {
        AppHost.idleUntil(() -> calls.size() >= count);
        assertEquals(count, calls.size());
    }
}
