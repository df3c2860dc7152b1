// Stand-in for Amazon Mobile Analytics (service and SDK not here): one manager per app id.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {

    private static final String TAG = "MobileAnalyticsManager";
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<>();
    private final EventClient eventClient = new EventClient();

    /**
     * The config is ignored here; in the SDK it sets delivery options such as WAN delivery.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context,
            String appId, Regions region, AWSCredentialsProvider credentialsProvider,
            AnalyticsConfig config) {
        if (context == null || appId == null || appId.isEmpty()
                || region == null || credentialsProvider == null) {
            throw new InitializationException("context, app id, region and credentials needed");
        }
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            instances.put(appId, manager);
            Log.i(TAG, "created manager for app " + appId + " in " + region.getName());
        }
        return manager;
    }

    // Run-side: the manager made for an app id, or null (the SDK has the same lookup).
    public static synchronized MobileAnalyticsManager getInstance(String appId) {
        return instances.get(appId);
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
