// Stand-in for Amazon Mobile Analytics (service not here): events are kept and logged, not sent.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventClient {

    private static final String TAG = "EventClient";
    private final List<AnalyticsEvent> recorded = new ArrayList<>();
    private final List<AnalyticsEvent> submitted = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        recorded.add(event);
    }

    public synchronized void submitEvents() {
        for (AnalyticsEvent event : recorded) {
            Log.i(TAG, "submitted event " + event.getEventType()
                    + " attributes=" + event.getAllAttributes()
                    + " metrics=" + event.getAllMetrics());
        }
        submitted.addAll(recorded);
        recorded.clear();
    }

    // Run-side: events recorded and not yet submitted.
    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(recorded));
    }

    // Run-side: events submitted so far, oldest first.
    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(submitted));
    }
}
