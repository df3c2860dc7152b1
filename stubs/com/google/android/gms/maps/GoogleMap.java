// Play services (maps) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps its markers, camera and settings. */
public final class GoogleMap {
    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private CameraUpdate camera;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * No location permission is checked here, unlike the Maps SDK, which throws SecurityException
     * without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Fitting bounds to the map's own size needs a laid-out map, as with the real one. */
    public void moveCamera(CameraUpdate update) {
        if (update.width == 0 && (view.getWidth() == 0 || view.getHeight() == 0)) {
            throw new IllegalStateException("Map size can't be 0: layout has not yet occurred for the map view");
        }
        camera = update;
    }

    // Run-side.
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // Run-side: the markers still on the map, oldest first.
    public List<Marker> getMarkers() {
        markers.removeIf(Marker::isRemoved);
        return new ArrayList<>(markers);
    }

    // Run-side: the last camera move, or null.
    public CameraUpdate getCamera() {
        return camera;
    }

    // Run-side: taps the marker's info window; false if no listener ran.
    public boolean clickInfoWindow(Marker marker) {
        if (infoWindowClickListener == null || !getMarkers().contains(marker)) {
            return false;
        }
        infoWindowClickListener.onInfoWindowClick(marker);
        return true;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
