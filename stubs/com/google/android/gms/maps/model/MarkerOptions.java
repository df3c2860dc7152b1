// Play services (maps) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.maps.model;

/** What a marker should show; passed to GoogleMap.addMarker. */
public final class MarkerOptions {
    private String title;
    private LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
