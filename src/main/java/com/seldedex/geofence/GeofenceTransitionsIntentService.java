/*
 * Receives geofence broadcasts from the Play Services geofencing API and reports each entry or
 * exit to a server. onReceive logs error events and non-entry/exit transitions and sends nothing
 * for them. For entries and exits, getGeofenceTransitionDetails builds a one-field JSON timestamp
 * for each triggering region and starts an HttpPut to the stored region URL plus that region's
 * request id.
 */
package com.seldedex.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.seldedex.ApplicationData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends BroadcastReceiver {
    protected static final String TAG = "GeofenceTransistionService";

    /**
     * Sends one PUT per triggering geofence and returns the transition word for logging. onReceive
     * calls it only for enter or exit, so each body carries exactly one key, last_entry or
     * last_exit.
     */
    private String getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        String geofenceTransitionString = getTransitionString(geofenceTransition, context);

        for (Geofence geofence : triggeringGeofences) {
            JSONObject data = new JSONObject();
            // The time is formatted in the device's default zone with a numeric offset, so a value
            // ends like "+0200".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String formattedDate = sdf.format(new Date());
            try {
                if (geofenceTransitionString.equals("enter")) {
                    data.put("last_entry", formattedDate);
                } else if (geofenceTransitionString.equals("exit")) {
                    data.put("last_exit", formattedDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpPut httpPut = new HttpPut(data);
            // The region URL is read at receipt time, and the request id is appended with no
            // separator. The request runs in the background, so this loop does not wait for any
            // response.
            httpPut.execute(ApplicationData.getRegionUrl(), geofence.getRequestId());
        }
        return geofenceTransitionString;
    }

    /**
     * Maps transition type to String
     */
    private String getTransitionString(int transitionType, Context context) {
        // Transition types other than enter and exit fall through and return "default".
        String ret = "default";
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                Log.d(TAG, "ENTERED GEOFENCE");
                ret = "enter";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                Log.d(TAG, "EXIT GEOFENCE");
                ret = "exit";
                break;
            default:
                Log.d(TAG, "DEFAULT -- No transistion set");
                break;
        }
        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        // Error events are only logged, and no request is sent.
        if (geofenceEvent.hasError()) {
            switch (geofenceEvent.getErrorCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    Log.e(TAG, "Geofence not available");
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    Log.e(TAG, "Too many geofences");
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    Log.e(TAG, "Too many geofences");
                    break;
                default:
                    Log.e(TAG, "error unkown");
                    break;
            }
        } else {
            int geofenceTransition = geofenceEvent.getGeofenceTransition();
            // Dwell or any other transition type is logged as an error and not reported to the
            // server.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                    || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                List<Geofence> triggeringGeofences = geofenceEvent.getTriggeringGeofences();

                String geofenceTransitionDetails = getGeofenceTransitionDetails(
                        context,
                        geofenceTransition,
                        triggeringGeofences);

                Log.d(TAG, geofenceTransitionDetails);
            } else {
                Log.e(TAG, "error in handle intent");
            }
        }
    }
}
