// Stand-in for Raygun4Android: crash service not here; reports are kept and logged.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RaygunClient {

    private static final String TAG = "RaygunClient";
    private static final Map<Object, Object> userCustomData =
            Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<Report> reports = new ArrayList<>();
    private static String apiKey;

    public static synchronized void init(Context context, String key) {
        if (context == null || key == null || key.isEmpty()) {
            Log.w(TAG, "init needs a context and an api key");
        } else {
            apiKey = key;
        }
    }

    public static synchronized void attachExceptionHandler() {
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Handler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Handler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                try {
                    send(error, Collections.singletonList("UnhandledException"), userCustomData);
                } finally {
                    if (previous != null) {
                        previous.uncaughtException(thread, error);
                    }
                }
            }
        });
    }

    public static synchronized void send(Throwable error, List<?> tags, Map<?, ?> customData) {
        if (apiKey == null || error == null) {
            Log.w(TAG, "report not sent (no api key, init not called, or no error): " + error);
            return;
        }
        Report report = new Report(error, tags, customData, apiKey);
        // Unlike Raygun4Android, which posts each report to Raygun's API, the report only joins
        // this in-process list, read back through getReports.
        reports.add(report);
        Log.i(TAG, "report " + report.className + ": " + report.message
                + " tags=" + report.tags + " customData=" + report.customData);
    }

    public static Map<Object, Object> getUserCustomData() {
        return userCustomData;
    }

    // Run-side: the api key init was given, or null before.
    public static synchronized String getApiKey() {
        return apiKey;
    }

    // Run-side: reports sent so far, oldest first.
    public static synchronized List<Report> getReports() {
        return Collections.unmodifiableList(new ArrayList<>(reports));
    }

    private abstract static class Handler implements Thread.UncaughtExceptionHandler {
    }

    public static class Report {
        public final String className;
        public final String message;
        public final String stackTrace;
        public final List<Object> tags;
        public final Map<Object, Object> customData;
        public final String apiKey;
        public final long timeMillis = System.currentTimeMillis();

        Report(Throwable error, List<?> tags, Map<?, ?> customData, String apiKey) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            this.className = error.getClass().getName();
            this.message = error.getMessage();
            this.stackTrace = trace.toString();
            this.tags = Collections.unmodifiableList(
                    tags == null ? new ArrayList<>() : new ArrayList<Object>(tags));
            this.customData = Collections.unmodifiableMap(customData == null
                    ? new LinkedHashMap<>() : new LinkedHashMap<Object, Object>(customData));
            this.apiKey = apiKey;
        }
    }
}
