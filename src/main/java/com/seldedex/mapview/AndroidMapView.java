/*
 * Shows a Google map inside a React Native view and draws markers from a JavaScript array of
 * objects with latitude, longitude, id and title. The array can arrive before or after the map is
 * ready. setMapMarkers stores the array and redraws, onMapReady draws from the stored array, and
 * buildMarkers does nothing until both exist. A map from each drawn marker to its id lets an
 * info-window tap emit "mapclick" with id and title, so setReactContext must be called before any
 * tap.
 */
package com.seldedex.mapview;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class AndroidMapView extends MapView implements OnMapReadyCallback{

    private GoogleMap mMap;
    /**
     * Holds exactly the markers now on the map; clearMarkers relies on this to remove them all.
     */
    private HashMap<Marker, String> uuidMap;
    /**
     * Pixels kept free around the fitted bounds on every side.
     */
    private static final int BOUNDS_PADDING = 120;
    private ReadableArray mapMarkers;
    private ReactApplicationContext mReactContext;

    public AndroidMapView(Context context) {
        super(context);
        Log.d("MAP", "constructor");
        uuidMap = new HashMap<>();
        // MapView shows nothing until onCreate and onResume are called, so both run at once here
        // with no saved state.
        onCreate(null);
        onResume();
        // The map arrives later in onMapReady, so mMap stays null until then.
        getMapAsync(this);


    }

    public void setReactContext(ReactApplicationContext reactContext){
        this.mReactContext = reactContext;
    }

    public void setMapMarkers(ReadableArray markers){
        Log.d("MAP", "I have markers: ");
        this.mapMarkers = markers;
        // Clearing first stops markers from an earlier prop value from piling up beside the new
        // ones.
        this.clearMarkers();
        this.buildMarkers();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // This needs location permission to be granted already; the Maps SDK throws a
        // SecurityException otherwise.
        mMap.setMyLocationEnabled(true);
        this.buildMarkers();

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                String uuid = uuidMap.get(marker);
                WritableMap params = Arguments.createMap();
                params.putString("id", uuid);
                params.putString("title", marker.getTitle());
                mReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("mapclick", params);
            }
        });
        Log.d("MAP", "MAP READY");
    }

    private void buildMarkers(){

        // An empty or absent array leaves both the map and the camera unchanged.
        if (this.mMap != null && this.mapMarkers != null && this.mapMarkers.size() > 0){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0 ; i < this.mapMarkers.size(); i++){
                ReadableMap singleMarker = this.mapMarkers.getMap(i);
                LatLng marker = new LatLng(singleMarker.getDouble("latitude"),singleMarker.getDouble("longitude"));
                String uuid = singleMarker.getString("id");
                String name = singleMarker.getString("title");
                // The bounds grow to hold every marker, so the camera fits all of them; with a
                // single marker the bounds shrink to that one point.
                builder.include(marker);

                Marker m = this.mMap.addMarker(new MarkerOptions()
                        .title(name)
                        .position(marker));
                this.uuidMap.put(m, uuid);
            }

            // Before layout the map has no size to fit the bounds in, so the screen's size stands in.
            CameraUpdate cu = getWidth() > 0 && getHeight() > 0
                    ? CameraUpdateFactory.newLatLngBounds(builder.build(), BOUNDS_PADDING)
                    : CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels, BOUNDS_PADDING);
            this.mMap.moveCamera(cu);
        }
    }

    private void clearMarkers(){
        // Removes the markers from the map and forgets them.
        Marker[] markers = new Marker[this.uuidMap.size()];
        markers = this.uuidMap.keySet().toArray(markers);
        for (int i=0; i<markers.length; i++){
            markers[i].remove();
        }
        // Emptying the map here lets the next buildMarkers start from a map with no markers.
        this.uuidMap.clear();
    }
}
