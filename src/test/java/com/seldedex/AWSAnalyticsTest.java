/*
 * Exercises the analytics module under Robolectric. It calls init, then saveEvent with attributes
 * and metrics, and reads the results back from the analytics library's event client for the same
 * app id. A successful save leaves the event submitted and nothing still recorded. A missing name
 * or a failed init saves nothing, and a string metric is not kept.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.seldedex.analytics.AWSAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Analytics events with attributes and metrics recorded and submitted (AWSAnalytics). */
@RunWith(RobolectricTestRunner.class)
public class AWSAnalyticsTest {
    /**
     * Builds the map that both init and saveEvent take. Each test passes its own app id and reads
     * the event client for that id, so the two tests' events are checked apart.
     */
    private static WritableMap config(String appId) {
        WritableMap config = Arguments.createMap();
        config.putString("cognito_id", "us-east-1:pool-1");
        config.putString("app_id", appId);
        config.putString("region", "us-east-1");
        return config;
    }

    private static WritableMap event(String name, WritableMap attributes, WritableMap metrics) {
        WritableMap event = Arguments.createMap();
        // A null name leaves the event key out altogether, which is how the missing-name case is
        // built.
        if (name != null) event.putString("event", name);
        event.putMap("attributes", attributes);
        event.putMap("metrics", metrics);
        return event;
    }

    @Test
    public void savedEventsAreRecordedAndSubmitted() {
        ReactContext context = AppHost.reactContext(AppHost.start().get());
        AWSAnalytics analytics = context.getNativeModule(AWSAnalytics.class);
        assertEquals(true, context.invokeNativeMethod("AWSAnalytics", "init", config("app-j10")));
        EventClient client = MobileAnalyticsManager.getInstance("app-j10").getEventClient();

        WritableMap attributes = Arguments.createMap();
        attributes.putString("screen", "map");
        attributes.putString("region_id", "r-17");
        WritableMap metrics = Arguments.createMap();
        metrics.putDouble("duration", 12.5);
        metrics.putInt("beacons", 3);
        assertTrue(analytics.saveEvent(event("RegionEntered", attributes, metrics), config("app-j10")));

        // One event is submitted and none is left recorded, so saveEvent submits what it records
        // within the same call.
        assertEquals(1, client.getSubmittedEvents().size());
        AnalyticsEvent saved = client.getSubmittedEvents().get(0);
        assertTrue(client.getRecordedEvents().isEmpty());
        assertEquals("RegionEntered", saved.getEventType());
        assertEquals(Map.of("screen", "map", "region_id", "r-17"), saved.getAllAttributes());
        // The int metric 3 comes back as 3.0, so metrics are read as doubles.
        assertEquals(Map.of("duration", 12.5, "beacons", 3.0), saved.getAllMetrics());
    }

    @Test
    public void missingEventNameBadMetricAndFailedInit() {
        ReactContext context = AppHost.reactContext(AppHost.start().get());
        AWSAnalytics analytics = context.getNativeModule(AWSAnalytics.class);
        WritableMap metrics = Arguments.createMap();
        metrics.putDouble("duration", 4);
        metrics.putString("count", "many");
        metrics.putDouble("beacons", 2);

        // Without an event name, saveEvent returns false and the client for this app id holds
        // nothing, either recorded or submitted.
        assertFalse(analytics.saveEvent(event(null, Arguments.createMap(), metrics), config("app-j10-errors")));
        EventClient client = MobileAnalyticsManager.getInstance("app-j10-errors").getEventClient();
        assertTrue(client.getSubmittedEvents().isEmpty() && client.getRecordedEvents().isEmpty());

        assertTrue(analytics.saveEvent(event("Played", Arguments.createMap(), metrics), config("app-j10-errors")));
        // Of duration 4, count "many" and beacons 2, the saved metrics are expected to hold
        // duration alone, as 4.0.
        assertEquals(Map.of("duration", 4.0), client.getSubmittedEvents().get(0).getAllMetrics());

        assertFalse(analytics.init(config("")));
        assertFalse(analytics.saveEvent(event("Played", metrics, metrics), config("")));
        // With the app id left empty, both init and saveEvent return false, and the earlier client
        // still has just its one submitted event.
        assertEquals(1, client.getSubmittedEvents().size());
    }
}
