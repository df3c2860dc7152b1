/*
 * Exposes geofencing to React Native JavaScript as the "Geofence" module. Calls follow an order.
 * init stores the region URL, empties the region list and starts connecting a Google API client,
 * and its promise settles from the connection callbacks. setLocation then appends circular regions
 * to the list. startMonitoringForRegions registers the whole list with the geofencing client,
 * pointed at a broadcast to GeofenceTransitionsIntentService, and cleanup removes the geofences
 * tied to that same broadcast. Both of those reject while the client is not connected, and
 * everything relies on init having run first.
 */
package com.seldedex.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.seldedex.ApplicationData;
import com.seldedex.MainActivity;

import java.util.ArrayList;

public class GeofenceModule extends ReactContextBaseJavaModule implements ResultCallback<Status> {

    /**
     * Activity whose application context builds the API client and the broadcast PendingIntent.
     */
    private Activity mActivity = null;

    private GoogleApiClient mGoogleApiClient;
    private GeofencingClient mGeofencingClient;
    /**
     * Regions gathered by setLocation since the last init, all sent together by
     * startMonitoringForRegions.
     */
    private ArrayList<Geofence> mGeofenceList;
    private static final String TAG = "BBDGeofence";

    /**
     * init resets this to null, and getGeofencePendingIntent returns it when it is set.
     */
    private PendingIntent mGeofencePendingIntent;
    public String mUrl;

    public GeofenceModule(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "Geofence";
    }

    @ReactMethod
    public void init(final String url, final Promise promise) {
        // Stored globally so the broadcast receiver can read it later, when it builds PUT requests
        // by appending a region id directly to this URL.
        ApplicationData.setRegionUrl(url);
        // A fresh list means regions added before this init are left out of the next
        // startMonitoringForRegions request.
        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
        // A client from an earlier init is let go before its replacement is made.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        mGoogleApiClient = new GoogleApiClient.Builder(mActivity.getApplicationContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "Connected to GoogleApiClient");

                        // The promise resolves only here and is rejected only by the failure
                        // listener. A suspension settles neither, so the promise stays pending
                        // until one of them fires.
                        promise.resolve("true");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d(TAG, "Connection suspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
                        promise.reject("", new Exception("Connection failed: ConnectionResult.getErrorCode()"));
                    }
                })
                .addApi(LocationServices.API)
                .build();

        // connect is asynchronous, so init returns before either callback runs. JavaScript should
        // wait on the promise before calling startMonitoringForRegions or cleanup, which both
        // check isConnected.
        mGoogleApiClient.connect();
        // The geofencing client comes from MainActivity's static getter, not from the API client
        // built above.
        mGeofencingClient = MainActivity.getGeofencingClient();
    }

    @ReactMethod
    public void cleanup(final Promise promise) {
        if (!mGoogleApiClient.isConnected()) {
            Log.e(TAG, "google client api not connected");
            promise.reject("", new Exception("google client api not connected"));
        } else {
            try {
                // removeGeofences returns a task that is not awaited, so the resolve below reports
                // only that removal was requested, not that it finished.
                mGeofencingClient.removeGeofences(getGeofencePendingIntent());
                promise.resolve("true");
            } catch (Exception e) {
                Log.e(TAG, "Exception geofencing removeGeofences " + e);
                promise.reject("", new Exception("Exception geofencing removeGeofences"));
            }
        }
    }

    @ReactMethod
    public void setLocation(final ReadableMap region, final Promise promise) {
        Log.d(TAG, "setLocation called");
        try {
            // Latitude and longitude arrive as strings and are parsed below. A non-numeric value
            // throws NumberFormatException, which the catch turns into a rejection.
            String lat = region.getString("latitude");
            String lon = region.getString("longitude");
            // The radius arrives as a double and is narrowed to the float the Geofence builder
            // takes, in metres.
            float rad = (float) region.getDouble("radius");
            // The uuid becomes the geofence request id, which the receiver later appends to the
            // region URL.
            String uuid = region.getString("uuid");

            // Each region is watched for both entry and exit and never expires.
            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(uuid)
                    .setCircularRegion(Double.parseDouble(lat), Double.parseDouble(lon), rad)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

            promise.resolve("true");

        } catch (Exception e) {
            Log.d(TAG, "failed to parse object for setLocation: ", e);
            promise.reject(e);
        }
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Together these flags make registration report the current state at once: an enter event
        // if the device is already inside a region, an exit event if it is already outside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        // With an empty list, build throws, and the generic catch in startMonitoringForRegions
        // turns that into a rejection.
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    @ReactMethod
    public void startMonitoringForRegions(final Promise promise) {
        if (!mGoogleApiClient.isConnected()) {
            Log.e(TAG, "google client api not connected");
            promise.reject("", new Exception("google client api not connected"));
        } else {
            try {
                // The returned task is not awaited, so the promise resolves once the request is
                // issued. A missing location permission surfaces as the SecurityException handled
                // below.
                mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent());
                Log.d(TAG, "started monitoring for geofence");
                promise.resolve("true");
            } catch (SecurityException securityException) {
                Log.e(TAG, "Security exception inside geofencing api " + securityException);
                promise.reject("", new Exception("Security exception inside geofencing api " + securityException.getMessage()));
            } catch (Exception e) {
                Log.e(TAG, "Exception geofencing api " + e);
                promise.reject("", new Exception("Exception geofencing api " + e.getMessage()));
            }
        }
    }

    /**
     * Request code 0 and the same target component give back the same PendingIntent on every call,
     * which is why cleanup removes exactly what startMonitoringForRegions added.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(mActivity.getApplicationContext(), GeofenceTransitionsIntentService.class);
        return PendingIntent.getBroadcast(mActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onResult(Status status) {
        Log.d(TAG, "results is: " + status);
    }
}
