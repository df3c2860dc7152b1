// Play services (location) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the geofences added for each PendingIntent, as the phone's location service would. */
public class GeofencingClient {
    private final Context context;
    private final Map<PendingIntent, List<Geofence>> kept = new LinkedHashMap<>();

    public GeofencingClient(Context context) {
        this.context = context;
    }

    /**
     * Keeps the request's geofences, replacing any kept with the same request id.
     *
     * @throws SecurityException without the ACCESS_FINE_LOCATION permission
     */
    public synchronized void addGeofences(GeofencingRequest request, PendingIntent intent) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs ACCESS_FINE_LOCATION");
        }
        for (Geofence geofence : request.getGeofences()) {
            for (List<Geofence> list : kept.values()) {
                list.removeIf(g -> g.getRequestId().equals(geofence.getRequestId()));
            }
            kept.computeIfAbsent(intent, k -> new ArrayList<>()).add(geofence);
        }
        kept.values().removeIf(List::isEmpty);
    }

    /** Removes every geofence kept for the intent. */
    public synchronized void removeGeofences(PendingIntent intent) {
        kept.remove(intent);
    }

    // Run-side: the geofences kept for the intent.
    public synchronized List<Geofence> getGeofences(PendingIntent intent) {
        return new ArrayList<>(kept.getOrDefault(intent, new ArrayList<>()));
    }

    // Run-side: every geofence kept, for all intents.
    public synchronized List<Geofence> getAllGeofences() {
        List<Geofence> all = new ArrayList<>();
        kept.values().forEach(all::addAll);
        return all;
    }
}
