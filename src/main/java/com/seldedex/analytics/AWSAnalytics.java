/*
 * Exposes Amazon Mobile Analytics to React Native JavaScript through two blocking calls that
 * return their boolean result straight to the caller. init reads the Cognito identity pool id, app
 * id and region from a config map, builds caching Cognito credentials and obtains a
 * MobileAnalyticsManager, which it stores in a static field. saveEvent runs init again with its
 * own config before every event, then builds an event from the map, adds string attributes and
 * numeric metrics, records it and submits it at once.
 */
package com.seldedex.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

public class AWSAnalytics extends ReactContextBaseJavaModule {
    private static final String TAG = "AWSAnalytics";
    /**
     * Static, so every instance of this module shares one manager. It stays null until init first
     * succeeds, and a later failed init leaves the previous manager in place, since both caught
     * failures happen before the assignment.
     */
    private static MobileAnalyticsManager analytics;
    /**
     * Used only for its application context in init, so it must be non-null by the time JavaScript
     * calls init or saveEvent.
     */
    private Activity mActivity = null;
    private String cognitoId;
    private String appId;
    private String regionName;
    private String eventName;

    public AWSAnalytics(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        return "AWSAnalytics";
    }

    /**
     * Returns true only when the region name is known and the manager could be created; any other
     * exception is not caught here and reaches the bridge.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean init(ReadableMap config) {
        boolean result = true;

        cognitoId = config.getString("cognito_id");
        appId = config.getString("app_id");
        regionName = config.getString("region");
        Context context = this.mActivity.getApplicationContext();
        try {
            // An unknown region name makes fromName throw IllegalArgumentException, which the
            // catch below turns into false.
            Regions region = Regions.fromName(regionName);
            CognitoCachingCredentialsProvider credentialsProvider =
                    new CognitoCachingCredentialsProvider(
                            context,
                            cognitoId,
                            region);

            AnalyticsConfig options = new AnalyticsConfig();
            // Allows events to be delivered over mobile data as well as over Wi-Fi.
            options.withAllowsWANDelivery(true);

            analytics = MobileAnalyticsManager.getOrCreateInstance(
                    context,
                    appId,
                    region,
                    credentialsProvider,
                    options);
        } catch (InitializationException | IllegalArgumentException ex) {
            Log.e(TAG, "Failed to intialize Amazon Mobile Analytics", ex);
            result = false;
        }
        return result;
    }


    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean saveEvent(ReadableMap event, ReadableMap config) {
        boolean result = false;
        Log.d(TAG, " saving event");

        ReadableMap attributes = null, metrics = null;

        // Because the config is re-read on every call, each event goes to whatever app id and
        // region this call's config names. If init fails, the event map is never read and false is
        // returned.
        if (init(config)) {
            try {
                // A missing or non-string "event" entry is caught here and ends the call with
                // false, before any event is created.
                eventName = event.getString("event");
            } catch (Exception e) {
                Log.e(TAG, " failed to get event from saveEvent", e);
                return result;
            }

            if (event.hasKey("attributes")) {
                attributes = event.getMap("attributes");
            }

            if (event.hasKey("metrics")) {
                metrics = event.getMap("metrics");
            }

            AnalyticsEvent awsEvent = analytics.getEventClient().createEvent(eventName);

            if (attributes != null) {
                ReadableMapKeySetIterator iterator = attributes.keySetIterator();
                // The try wraps the whole loop, so the first value that is not a string stops it.
                // Attributes added before that value stay on the event, those after it are
                // dropped, and the event is still submitted.
                try {
                    while (iterator.hasNextKey()) {
                        String key = iterator.nextKey();
                        String value = attributes.getString(key);
                        awsEvent.addAttribute(key, value);
                    }
                } catch (Exception e) {
                    Log.d(TAG, " failed to add attribute to AWS event", e);
                }
            }

            if (metrics != null) {
                // Same rule as the attributes: a non-numeric value ends the loop but not the
                // submission.
                ReadableMapKeySetIterator iterator = metrics.keySetIterator();
                try {
                    while (iterator.hasNextKey()) {
                        String key = iterator.nextKey();
                        double value = metrics.getDouble(key);
                        awsEvent.addMetric(key, value);
                    }
                } catch (Exception e) {
                    Log.d(TAG, " failed to add metric to AWS event", e);
                }
            }

            // Recording queues the event and submitEvents sends the queue now, so the call reports
            // true once the submission has been started.
            analytics.getEventClient().recordEvent(awsEvent);
            analytics.getEventClient().submitEvents();
            Log.d(TAG, " submitted aws event");
            result = true;
        }

        return result;
    }
}
