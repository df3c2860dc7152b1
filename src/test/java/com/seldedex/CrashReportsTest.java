/*
 * Checks how the app wires Raygun crash reporting. A key set through the RaygunUtils module is
 * saved to the BbPref preferences and handed to RaygunClient, and a key already saved is picked up
 * when the application and activity start. In both cases a new default uncaught-exception handler
 * replaces the JVM's. Exceptions thrown inside a native module, or passed to the React context's
 * exception handler, are reported with the CUSTOM_JS_EXCEPTION tag and still rethrown.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

/** The Raygun key set from JavaScript or saved, and module exceptions reported (RaygunUtils). */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {
    /**
     * Captured when the test instance is built, before the app starts, so the tests can tell the
     * handler was replaced and can put it back afterwards.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // The default handler is process-wide; restoring it keeps one test's Raygun handler from
        // leaking into later tests.
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void keyFromJavaScriptSetsUpRaygunAndModuleExceptionsAreReported() {
        ReactContext context = AppHost.reactContext(AppHost.start().get());
        context.invokeNativeMethod("RaygunUtils", "setRaygunApiKey", "key-from-js");
        assertEquals("key-from-js", context.getSharedPreferences("BbPref", Context.MODE_PRIVATE)
                .getString("RaygunApiKey", null));
        assertEquals("key-from-js", RaygunClient.getApiKey());
        assertNotSame(jvmHandler, Thread.getDefaultUncaughtExceptionHandler());

        // Reports may already hold entries from earlier in this JVM, so the expected positions are
        // counted from this size.
        int before = RaygunClient.getReports().size();
        try {
            // An argument the StatusBarAndroid module rejects raises IllegalArgumentException,
            // which must be reported and still reach the caller.
            context.invokeNativeMethod("StatusBarAndroid", "setColor", "blue-ish");
            fail("rethrown");
        } catch (IllegalArgumentException e) {
            assertReport(before, e);
        }
        IOException checked = new IOException("disk full");
        try {
            // A checked exception is reported under its own class but rethrown wrapped in a
            // RuntimeException, so the cause is compared by identity.
            context.handleException(checked);
            fail("rethrown");
        } catch (RuntimeException e) {
            assertSame(checked, e.getCause());
            assertReport(before + 1, checked);
        }
    }

    @Test
    public void savedKeySetsUpRaygunWhenTheAppStarts() {
        RuntimeEnvironment.getApplication().getSharedPreferences("BbPref", Context.MODE_PRIVATE)
                .edit().putString("RaygunApiKey", "saved-key").commit();
        // onCreate is run again by hand so the application reads the key just committed;
        // AppHost.start then launches the activity.
        RuntimeEnvironment.getApplication().onCreate();
        AppHost.start();

        assertEquals("saved-key", RaygunClient.getApiKey());
        assertNotSame(jvmHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    /**
     * index is the position the new report should take; the list must hold exactly index + 1
     * entries, so any extra report fails the check.
     */
    private static void assertReport(int index, Exception e) {
        List<RaygunClient.Report> reports = RaygunClient.getReports();
        assertEquals(index + 1, reports.size());
        assertEquals(e.getClass().getName(), reports.get(index).className);
        assertEquals(List.of("CUSTOM_JS_EXCEPTION"), reports.get(index).tags);
    }
}
