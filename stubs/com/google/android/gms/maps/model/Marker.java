// Play services (maps) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap, equal only to itself. */
public final class Marker {
    private final String title;
    private final LatLng position;
    private boolean removed;

    /** Called by GoogleMap.addMarker; copies the options as they are now. */
    public Marker(MarkerOptions options) {
        title = options.getTitle();
        position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Takes the marker off its map; again changes nothing. */
    public void remove() {
        removed = true;
    }

    // Run-side, and read by GoogleMap.
    public boolean isRemoved() {
        return removed;
    }
}
