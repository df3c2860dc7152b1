// Play services (location) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads a transition from the intent the location service sends to the app's PendingIntent. */
public final class GeofencingEvent {
    // Run-side: extras a test puts in the intent it broadcasts, playing the location service.
    /** int: a Geofence.GEOFENCE_TRANSITION_ value. */
    public static final String EXTRA_TRANSITION = "gms.location.EXTRA_TRANSITION";
    /** String[] or ArrayList of String: request ids of the triggering geofences. */
    public static final String EXTRA_TRIGGERING_IDS = "gms.location.EXTRA_TRIGGERING_IDS";
    /** int: a GeofenceStatusCodes value; -1 means no error. */
    public static final String EXTRA_ERROR_CODE = "gms.location.EXTRA_ERROR_CODE";

    private final Bundle extras;

    private GeofencingEvent(Bundle extras) {
        this.extras = extras;
    }

    /**
     * A null intent throws NullPointerException here, unlike Play services, which returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        return new GeofencingEvent(extras == null ? Bundle.EMPTY : extras);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return extras.getInt(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return extras.getInt(EXTRA_TRANSITION, -1);
    }

    /** Geofences with the intent's request ids and no region; empty without ids. */
    @SuppressWarnings("deprecation")
    public List<Geofence> getTriggeringGeofences() {
        Object ids = extras.get(EXTRA_TRIGGERING_IDS);
        List<?> idList = ids instanceof Object[] ? Arrays.asList((Object[]) ids)
                : ids instanceof List ? (List<?>) ids : new ArrayList<>();
        List<Geofence> geofences = new ArrayList<>();
        for (Object id : idList) {
            Geofence.Builder builder = new Geofence.Builder().setRequestId(String.valueOf(id));
            geofences.add(new SimpleGeofence(builder));
        }
        return geofences;
    }
}
